/*
 * Exercises CartsFragment in its two hosts, the map screen's menu and the listing screen's Save To
 * picker, against a stub backend, using Host to run the main looper. rows reads each adapter
 * item's MraCartInfo value. tap clicks the row with a given label. map searches the view tree
 * depth-first for the PlainMapView. openCarts and map are package-visible so other tests can reuse
 * them. The tests cover picking a cart to mark its listings, saving a listing to a cart, paged
 * loading under the pagination flag, and a load restarted after the app was stopped.
 */
package com.aldevex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.apis.*;
import com.aldevex.events.SaveToEvent;
import com.aldevex.maps.PropertyMapActivity;
import com.aldevex.maps.standin.PlainMapView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stub.StubBackend;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import config.AppConfig;
import events.EventBus;
import saveto.SaveToHelper;

@RunWith(RobolectricTestRunner.class)
public class CartsFragmentTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        // Every test starts with the app pointed at a fresh stub.
        backend = StubBackend.start().pointApp();
    }

    private static ListView list(CartsFragment fragment) {
        return fragment.requireView().findViewById(android.R.id.list);
    }

    private static List<String> rows(CartsFragment fragment) {
        List<String> rows = new ArrayList<>();
        ListView list = list(fragment);
        // The cast assumes every adapter item is an MraCartInfo; getValue gives the row's label.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((MraCartInfo) list.getAdapter().getItem(i)).getValue());
        return rows;
    }

    private static void tap(CartsFragment fragment, String name) {
        ListView list = list(fragment);
        // indexOf gives -1 for an absent label and getView would then fail, so callers pass labels
        // known to be listed.
        int position = rows(fragment).indexOf(name);
        // Passing a real row view makes performItemClick run the list's item listener as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** My Carts, opened from the launcher's menu. */
    static CartsFragment openCarts(PropertyMapActivity activity) {
        // clickMenuItem calls the activity's menu handler; idle then runs the fragment transaction
        // so findFragmentById can see the fragment.
        shadowOf(activity).clickMenuItem(R.id.menu_carts);
        Host.idle();
        return (CartsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container);
    }

    static PlainMapView map(View view) {
        if (view instanceof PlainMapView) return (PlainMapView) view;
        // The loop only runs when view is a ViewGroup. The first PlainMapView found in child order
        // wins, and a tree without one gives null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PlainMapView map = map(((ViewGroup) view).getChildAt(i));
            if (map != null) return map;
        }
        return null;
    }

    @Test
    public void aPickedCartsListingsAreMarkedOnTheMapAndOpenTheListingScreen() throws Exception {
        PropertyMapActivity activity = Robolectric.buildActivity(PropertyMapActivity.class).setup().get();
        CartsFragment fragment = openCarts(activity);
        Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
        List<String> rows = rows(fragment);
        // Without the pagination flag all 13 rows arrive at once, and the last one leads to
        // contact carts.
        assertEquals(13, rows.size());
        assertEquals("Harbor condos", rows.get(0));
        assertEquals("View Contact Carts", rows.get(12));

        // A cart with no listings shows a toast and leaves the list open.
        tap(fragment, "Empty wish list");
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_cart_properties), ShadowToast.getTextOfLatestToast());

        // A cart with listings closes the fragment and puts three markers on the map.
        tap(fragment, "Harbor condos");
        PlainMapView map = map(activity.getWindow().getDecorView());
        Host.waitFor(() -> map.getMarkers().size() == 3);
        assertFalse(fragment.isAdded());
        PlainMapView.Marker marker = null;
        // Picks the marker by listing id; if none matches, marker stays null and getMarkerBounds
        // is given null.
        for (PlainMapView.Marker m : map.getMarkers()) if (((HomeAnnotation) m.data).getListingId().equals("L1002")) marker = m;
        Rect at = map.getMarkerBounds(marker);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the marker's centre, 10 ms apart, form the tap that shows the
        // balloon; idle lets the map handle it.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        Host.idle();
        activity.findViewById(R.id.map_balloon).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The balloon starts the listing screen with the annotation parceled under this key.
        // Building that screen must then request details by the annotation's details id.
        assertEquals("9 Elm Ct, Portsmouth, NH 03801", ((HomeAnnotation) opened.getParcelableExtra("com.aldevex.ANNOTATION")).getAddressLine());
        Robolectric.buildActivity(ListingDetailsActivity.class, opened).setup();
        Host.waitFor(() -> backend.requests().stream().anyMatch(r -> r.path.equals("/listing/details/D200")));
    }

    @Test
    public void theListingScreensSaveToPickerSavesToThePickedCart() throws Exception {
        HomeAnnotation listing = new HomeAnnotation();
        listing.setListingId("L1003");
        listing.setDetailsId("D100");
        ActivityController<ListingDetailsActivity> screen = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class).putExtra("com.aldevex.ANNOTATION", listing)).setup();
        // the Save To popup's "Cart…"
        SaveToEvent pick = new SaveToEvent(listing);
        // Posting a SaveToEvent with the pick-cart type is what the Save To popup does. The
        // listing screen then adds CartsFragment under that tag.
        pick.setType(SaveToHelper.TYPE_PICK_CART);
        EventBus.post(pick);
        Host.idle();
        CartsFragment fragment = (CartsFragment) screen.get().getSupportFragmentManager().findFragmentByTag("CartsFragment");
        Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
        // In pick mode the contact-carts entry is left out.
        assertFalse(rows(fragment).contains("View Contact Carts"));
        tap(fragment, "Starter homes");
        // Saving is checked twice: the listing id must appear in the stub's cart and as the
        // listing_id query parameter of a request.
        Host.waitFor(() -> backend.store().find("carts", "id", "c02").toString().contains("L1003"));
        assertTrue(backend.requests().stream().anyMatch(r -> "L1003".equals(r.query("listing_id"))));
        screen.pause().stop().destroy();
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageOnce() throws Exception {
        // With pagination on, the first page holds 10 rows.
        AppConfig.getInstance().put("mraCartPagination", "true");
        ActivityController<PropertyMapActivity> screen = Robolectric.buildActivity(PropertyMapActivity.class).setup();
        CartsFragment fragment = openCarts(screen.get());
        Host.waitFor(() -> list(fragment).getAdapter().getCount() > 0);
        assertEquals(10, rows(fragment).size());

        ListView list = list(fragment);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Selecting the last row and laying out makes the list's last visible row its end, so an
        // idle scroll state asks for the next page.
        list.setSelection(9);
        list.layout(0, 0, 480, 800);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // again while that page loads, then at the end of the list: nothing more is appended
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Host.waitFor(() -> rows(fragment).size() > 10);
        list.setSelection(12);
        list.layout(0, 0, 480, 800);
        // At row 12, the real end after the append, no further page may load. The sleep and idle
        // give any stray request time to show.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Thread.sleep(300);
        Host.idle();
        List<String> rows = rows(fragment);
        assertEquals(List.of("Client: Morgan", "Client: Chen", "View Contact Carts"), rows.subList(10, 13));
        // 10 + 3 rows means exactly one extra page was added, with the contact-carts entry last.
        assertEquals(13, rows.size());
        // turning the device keeps every page shown
        screen.recreate();
        Host.idle();
        // After recreate, the new fragment must show the same 13 rows in the same order.
        assertEquals(rows, rows((CartsFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container)));
    }

    @Test
    public void aLoadCancelledByLeavingTheAppStartsAgainOnReturn() throws Exception {
        ActivityController<PropertyMapActivity> screen = Robolectric.buildActivity(PropertyMapActivity.class).setup();
        // the carts request is answered only once the app has gone to the background
        CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 takes any free port. The handler blocks on the latch, so the carts request stays
        // open until the test releases it, then answers 500 with no body.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            try {
                stopped.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        // The app takes its server URL from this preference, so the first carts load goes to the
        // slow server.
        BaseApplication.getPreferences().edit().putString(BaseApplication.SERVER_URL, "http://localhost:" + slow.getAddress().getPort()).commit();
        CartsFragment fragment = openCarts(screen.get());
        // The screen is stopped while the request hangs, and the app is pointed back at the stub
        // before the slow reply is released.
        screen.pause().stop();
        backend.pointApp();
        stopped.countDown();
        // On return the fragment is expected to load again from the stub and fill all 13 rows, not
        // keep the failed reply.
        screen.start().resume();
        Host.waitFor(() -> list(fragment).getAdapter().getCount() == 13);
        slow.stop(0);
    }
}
