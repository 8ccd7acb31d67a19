/*
 * Tests ListingDetailsActivity started by intent with a HomeAnnotation, against a StubBackend
 * whose store the tests read and change. Each screen is built through start, which keeps its
 * ActivityController so that tearDown can close whatever screen is left. await pumps the main
 * looper while background work runs, and settle runs 600 ms of looper time for delayed work. find,
 * withText and firstTab search the live view tree and fragments for what a test clicks or reads.
 * signIn writes login state straight into preferences.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.apis.ApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.fragments.AccountFragment;
import com.aldevex.fragments.DetailsTabFragment;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.fragments.WebPageFragment;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.Coordinate;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchFilterBuilder;
import com.aldevex.stub.StubBackend;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import config.AppConfig;
import userlists.FavoritesStore;
import userlists.HiddenStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The listing screen, started by intent with a listing, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailsActivityTest {

    /**
     * Started fresh before each test; listing builds its photo URLs from its url().
     */
    StubBackend backend;
    /**
     * Set by start and still null when a test never starts a screen.
     */
    ActivityController<ListingDetailsActivity> controller;

    @Before
    public void setUp() {
        backend = StubBackend.start().pointApp();
    }

    @After
    public void tearDown() {
        // Only the last controller is kept, so a test that starts several screens has to close the
        // earlier ones itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds a listing by hand with MLS id 7. The detailsId picks the backend's details reply:
     * D100 loads, while D404 and D405 fail. The mlsNumber is what favorites and hidden entries are
     * keyed by.
     */
    HomeAnnotation listing(String detailsId, String mlsNumber) {
        HomeAnnotation a = new HomeAnnotation();
        a.setDetailsId(detailsId);
        a.setMlsId(7);
        a.setMlsNumber(mlsNumber);
        a.setStreetName("123 Main St");
        a.setAddressLine("123 Main St, Springfield");
        a.setPriceLabel("$500,000");
        a.setPrice(500000);
        a.setLocation(new Coordinate(40.5, -74.25));
        a.setShareUrl("https://share.example/" + mlsNumber);
        // Three photo URLs on the backend, each carrying a literal {quality} token.
        a.setPhotoUrls(Arrays.asList(backend.url() + "/photos/1-{quality}.jpg", backend.url() + "/photos/2-{quality}.jpg",
                backend.url() + "/photos/3-{quality}.jpg"));
        return a;
    }

    /** A listing as the app's listing search finds it for the map, the feed and the start option. */
    static HomeAnnotation found(String listingId) throws Exception {
        // Searches listings for one id and takes the first hit; get(0) throws if the backend has
        // no such listing.
        return ApiClient.getInstance().searchListings(SearchFilterBuilder.buildCriteria(null, List.of(listingId))).get(0);
    }

    ListingDetailsActivity start(HomeAnnotation annotation) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailsActivity.class)
                .putExtra("com.aldevex.ANNOTATION", annotation);
        controller = Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Makes up to 250 tries 20 ms apart, about 5 s in all, running the main looper's pending work
     * each time. The final assert fails the test if done never becomes true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void settle() {
        // Runs the main looper through 600 ms of its clock, including work posted with delays up
        // to that far ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static void signIn() {
        // The screen starts signed in with this token, which is also the token that
        // listingSavedAndHiddenEarlierShowsSo_saveUnsaves gives its seeded entries.
        BaseApplication.getPreferences().edit().putBoolean("loggedIn", true).putString("token", "tok-pat-5f2c")
                .putString("username", "pat.morgan@example.com").putString("password", "harbor-view-7").commit();
    }

    long requests(String path) {
        // Counts served requests whose path equals this one exactly.
        return backend.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Walks the tree depth-first, parent before children, and appends to found before returning
     * it, so callers can pass a new list inline.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Matches on a text prefix and throws AssertionError when nothing matches, so a missing row
     * fails the test at once.
     */
    static View withText(View root, String prefix) {
        for (TextView view : find(root, TextView.class, new ArrayList<>())) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        throw new AssertionError("No view with text " + prefix);
    }

    DetailsTabFragment firstTab(ListingDetailsActivity activity) {
        // Passes over any DetailsTabFragment whose view is null and takes the first one that has a
        // view.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DetailsTabFragment && ((DetailsTabFragment) f).getView() != null) {
                return (DetailsTabFragment) f;
            }
        }
        throw new AssertionError("No tab shown");
    }

    @Test
    public void loadsDetailsHeaderTabsAndWidgets_failedLoadRetriesOrCancels() throws Exception {
        ListingDetailsActivity activity = start(listing("D100", "M1"));
        await(() -> activity.detailsLoaded);

        // When expanded, the title joins street and price with a space; the collapse test shows
        // the middle-dot form.
        assertEquals("123 Main St $500,000", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Two tabs for D100, and the second one is LOCATION.
        assertEquals(2, tabs.getTabCount());
        assertEquals("LOCATION", tabs.getTabAt(1).getText().toString());
        withText(activity.findViewById(R.id.header_view), "Reduced $10,000");
        // mortgage, history, schools, walk score and actions; the unknown widget type is left out
        ViewGroup widgets = (ViewGroup) ((ViewGroup) firstTab(activity).getView()).getChildAt(0);
        assertEquals(5, widgets.getChildCount());

        // The first screen is closed before start replaces the kept controller.
        controller.pause().stop().destroy();
        ListingDetailsActivity failing = start(listing("D404", "M2"));
        // The failed load shows an AlertDialog. Its positive button loads again and its negative
        // button closes the screen.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Copying the D200 reply under D404 lets the second try succeed, and the request count of
        // 2 shows exactly one retry.
        backend.store().object("listing_details").put("D404", backend.store().object("listing_details").get("D200"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> failing.detailsLoaded);
        assertEquals(2, requests("/listing/details/D404"));
        // This reply gives one tab, where D100 gave two.
        assertEquals(1, ((ViewPager) failing.findViewById(R.id.view_pager)).getAdapter().getCount());

        controller.pause().stop().destroy();
        ListingDetailsActivity cancelled = start(listing("D405", "M3"));
        // Waits for a dialog other than the D404 one, so the old dialog can't satisfy the check.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work left by the click before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void saveSignsInFirstAndReturnsListing_chatUserKnown_hideAndShare() throws Exception {
        // Chat is turned on and ChatService is reset, so the chat user is learned from the sign-in
        // made below and not from an earlier test.
        AppConfig.getInstance().put("mraEnableChat", "true");
        ChatService.getInstance().reset();
        HomeAnnotation annotation = listing("D100", "M10");
        ListingDetailsActivity activity = start(annotation);
        activity.findViewById(R.id.btn_save).performClick();
        settle();
        // The AccountFragment is found by its tag, and the first two EditTexts in its dialog, in
        // tree order, take the username and password.
        AccountFragment account = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("AccountFragment");
        AlertDialog signIn = (AlertDialog) account.getDialog();
        List<android.widget.EditText> fields = find(signIn.getWindow().getDecorView(), android.widget.EditText.class, new ArrayList<>());
        fields.get(0).setText("pat.morgan@example.com");
        fields.get(1).setText("harbor-view-7");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The save button turns selected once the save after sign-in is done.
        await(() -> activity.findViewById(R.id.btn_save).isSelected());
        assertTrue(FavoritesStore.getInstance().isFavorite("M10"));
        // FavoritesStore is checked at once, but the backend's copy is awaited.
        await(() -> backend.store().list("favorites").toString().contains("M10"));
        // the chat user is known since the sign-in: Pat's conversation is titled with the others only
        activity.findViewById(R.id.btn_property_chat).performClick();
        RecyclerView chats = activity.findViewById(R.id.chat_recycler_view);
        await(() -> chats.getAdapter().getItemCount() == 2);
        settle();
        // Row 0 is the new-chat item, so the conversation sits in row 1.
        assertEquals("Ann Buyer", ((TextView) chats.getChildAt(1)).getText().toString());

        activity.findViewById(R.id.btn_hide_listing).performClick();
        assertTrue(HiddenStore.getInstance().isHidden("M10"));
        // The backend stores the hidden entry with an mls_number key, which is checked here in its
        // JSON text.
        await(() -> backend.store().list("hidden").toString().contains("\"mls_number\":\"M10\""));

        activity.findViewById(R.id.btn_share).performClick();
        // Share goes through a chooser whose wrapped intent carries the listing's share URL as its
        // text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://share.example/M10", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity.finish();
        ShadowActivity shadow = shadowOf(activity);
        // Finishing hands back RESULT_OK with the listing in the result intent.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("M10", ((HomeAnnotation) shadow.getResultIntent().getParcelableExtra("com.aldevex.ANNOTATION")).getMlsNumber());

        // an agent's Save To pick of a cart saves the listing there
        annotation.setListingId("L2001");
        com.aldevex.events.SaveToEvent pick = new com.aldevex.events.SaveToEvent(annotation);
        pick.setType(saveto.SaveToHelper.TYPE_CART);
        pick.setTargetId("c03");
        events.EventBus.post(pick);
        await(() -> backend.store().find("carts", "id", "c03").toString().contains("L2001"));

        // no share URL: no share button
        annotation.setShareUrl(null);
        // The screen is rebuilt so it reads the annotation without a share URL. INVISIBLE, not
        // GONE, keeps the button's space in the layout.
        controller.pause().stop().destroy();
        assertEquals(View.INVISIBLE, start(annotation).findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void listingSavedAndHiddenEarlierShowsSo_saveUnsaves() throws Exception {
        signIn();
        // Both lists get an entry with the signed-in token and this listing's MLS id and number,
        // as if it had been saved and hidden earlier.
        for (String list : new String[] {"favorites", "hidden"}) {
            backend.store().add(list, new JSONObject().put("token", "tok-pat-5f2c").put("mls_id", 7).put("mls_number", "M60"));
        }
        ListingDetailsActivity activity = start(listing("D100", "M60"));
        // Both buttons show as selected once the screen has read the user's lists.
        await(() -> activity.findViewById(R.id.btn_save).isSelected() && activity.findViewById(R.id.btn_hide_listing).isSelected());
        activity.findViewById(R.id.btn_save).performClick();
        // The button is unselected right on the click, while the removal from the backend is
        // awaited afterwards.
        assertFalse(activity.findViewById(R.id.btn_save).isSelected());
        await(() -> !backend.store().list("favorites").toString().contains("M60"));
    }

    @Test
    public void actionRowsCallAndCopy_securedFormSignsInToTheMlsAgainThenLoads() throws Exception {
        // MLS credentials are stored but mlsAuthenticatedAt is removed, so the secured form has to
        // sign in to the MLS again before it loads.
        BaseApplication.getPreferences().edit().putString("mlsUsername", "pat.morgan@example.com")
                .putString("mlsPassword", "harbor-view-7").remove("mlsAuthenticatedAt").commit();
        ListingDetailsActivity activity = start(listing("D100", "M70"));
        await(() -> activity.detailsLoaded);
        settle();
        View tab = firstTab(activity).getView();
        withText(tab, "Call the listing agent").performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the details reply, since the hand-built listing has none.
        // ACTION_DIAL only opens the dialer, so no call permission is involved.
        assertEquals("tel:5550100001", dial.getDataString());
        withText(tab, "Copy the MLS number").performClick();
        // M1001 is the MLS number in the details reply, not the M70 of the hand-built annotation.
        assertEquals("M1001", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        withText(tab, "Make an offer").performClick();
        settle();
        // The form opens in a WebPageFragment tagged with the row's title.
        WebPageFragment page = (WebPageFragment) activity.getSupportFragmentManager().findFragmentByTag("Make an offer");
        WebView web = page.requireView().findViewById(R.id.web_view);
        // The page is awaited because it loads only after the MLS sign-in answers.
        await(() -> "https://forms.example.com/offer/M1001".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void chatButtonLoadsConversations_tapOpensChatAboutListing() throws Exception {
        signIn();
        AppConfig.getInstance().put("mraEnableChat", "true");
        HomeAnnotation annotation = listing("D100", "M20");
        ListingDetailsActivity activity = start(annotation);
        activity.findViewById(R.id.btn_property_chat).performClick();
        RecyclerView list = activity.findViewById(R.id.chat_recycler_view);
        // "New chat" and Pat's one conversation
        await(() -> list.getAdapter().getItemCount() == 2);
        settle();
        list.getChildAt(1).performClick();

        // The conversation opens for a result in ChatContainerActivity, and ChatService keeps this
        // listing as the chat's context.
        Intent chat = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChatContainerActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://chat.example/c/post-1", chat.getStringExtra("selectedConversation"));
        assertEquals("M20", ChatService.getInstance().getContextAnnotation().getMlsNumber());
        // The chat panel closes once a conversation is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.chat_with_container).getVisibility());
    }

    @Test
    public void refusedChatLoginClosesPanelWithAuthError() throws Exception {
        signIn();
        // The user is signed in, but the stored password is wrong, so the chat login is refused.
        BaseApplication.getPreferences().edit().putString("password", "wrong").commit();
        AppConfig.getInstance().put("mraEnableChat", "true");
        ListingDetailsActivity activity = start(listing("D100", "M21"));
        activity.findViewById(R.id.btn_property_chat).performClick();
        await(() -> activity.findViewById(R.id.chat_with_container).getVisibility() == View.GONE);
        // This is the platform AlertDialog, not the androidx one that the failed load shows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }

    @Test
    public void searchedListingShowsPhotosAndHoa_openHouseOpensRequestPanel_backCloses_calendarInserts() throws Exception {
        // The listing comes from the search rather than being built by hand, so its fields are
        // those the backend returns for L1001.
        ListingDetailsActivity activity = start(found("L1001"));
        // Checked before the details load is awaited.
        assertEquals("3 photos", ((TextView) activity.findViewById(R.id.image_count_text)).getText().toString());
        await(() -> activity.detailsLoaded);
        settle();
        assertEquals("HOA: $250/mo", ((TextView) firstTab(activity).getView().findViewById(R.id.hoa)).getText().toString());
        withText(activity.findViewById(R.id.header_view), "Open house").performClick();
        settle();
        RequestInfoView panel = activity.findViewById(R.id.request_info_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel opens with the first date selected.
        assertEquals(0, panel.getSelectedDateIndex());

        withText(panel, "Add to calendar").performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The event runs from begin to end in 7 200 000 ms, which is two hours.
        assertEquals(1767000000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1767007200000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("123 Main St, Portsmouth, NH 03801", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // Back first closes the panel, removing its view, and leaves the screen open.
        activity.onBackPressed();
        settle();
        assertNull(activity.findViewById(R.id.request_info_container));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void widgetActionsOpenCustomTabOrActionScreen_photosOpenViewer() throws Exception {
        // The mortgage request URL is set before start, but the disclaimer only after it, and the
        // disclaimer is still the address opened below.
        AppConfig.getInstance().put("mraMortgageRequestUrl", "https://lender.example/apply");
        ListingDetailsActivity activity = start(listing("D100", "M40"));
        AppConfig.getInstance().put("mraMortgageCalcDisclaimer", "https://lender.example/disclaimer");
        await(() -> activity.detailsLoaded);
        settle();
        View tab = firstTab(activity).getView();

        tab.findViewById(R.id.disclaimer_link).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://lender.example/disclaimer", web.getDataString());

        tab.findViewById(R.id.mortgage_calc_widget).performClick();
        ShadowActivity.IntentForResult action = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ListingDetailsActionActivity.class.getName(), action.intent.getComponent().getClassName());
        // The widget type's ordinal serves as the request code.
        assertEquals(WidgetType.MortgageCalc.ordinal(), action.requestCode);
        ListingDetailsActionActivity calculator = Robolectric.buildActivity(ListingDetailsActionActivity.class, action.intent).setup().get();
        TextView payment = calculator.findViewById(R.id.monthly_payment);
        assertEquals("$2,528", payment.getText().toString());
        ((TextView) calculator.findViewById(R.id.mortgage_rate)).setText("0");
        // Setting the rate to 0 updates the payment at once, with no button press.
        assertEquals("$1,111", payment.getText().toString());

        tab.findViewById(R.id.pre_approved_button).performClick();
        ListingDetailsActionActivity form = Robolectric.buildActivity(ListingDetailsActionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView formPage = find(form.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        // The pre-approval form loads the mortgage request URL set before start.
        assertEquals("https://lender.example/apply", shadowOf(formPage).getLastLoadedUrl());

        activity.findViewById(R.id.image_count_text).performClick();
        // The photo count opens a separate photos screen, while a tap on a grid photo opens the
        // viewer inside this screen.
        assertEquals(ListingDetailsPhotosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        RecyclerView grid = activity.findViewById(R.id.photo_grid_view);
        grid.getChildAt(1).performClick();
        settle();
        // The viewer fragment shows in its container until back removes it, leaving the screen
        // open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_fragment_container).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG));
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.photo_fragment_container).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG));
    }

    @Test
    public void headerSwitchesOnCollapse_stateSurvivesRecreation() throws Exception {
        signIn();
        AppConfig.getInstance().put("mraEnableChat", "true");
        ListingDetailsActivity activity = start(listing("D100", "M50"));
        await(() -> activity.detailsLoaded);
        settle();
        AppBarLayout appBar = activity.findViewById(R.id.app_bar_layout);
        CoordinatorLayout coordinator = activity.findViewById(R.id.coordinator_layout);
        // The AppBarLayout's Behavior is driven directly, as a nested scroll from the view pager
        // would drive it.
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        View pager = activity.findViewById(R.id.view_pager);
        // Scrolling half the range and then the whole range collapses the bar fully, because the
        // second scroll is clamped to the half that is left.
        int range = appBar.getTotalScrollRange();
        behavior.onNestedPreScroll(coordinator, appBar, pager, 0, range / 2, new int[2], 0);
        behavior.onNestedPreScroll(coordinator, appBar, pager, 0, range, new int[2], 0);
        settle();
        TextView title = activity.findViewById(R.id.title);
        // When collapsed, the title uses a middle dot and the collapsed color.
        assertEquals("123 Main St · $500,000", title.getText().toString());
        assertEquals(activity.getColor(R.color.listing_details_toolbar_text_color_collapsed), title.getCurrentTextColor());
        // An unconsumed dy of minus half the range scrolls back down and partly expands the bar,
        // which brings back the expanded title.
        behavior.onNestedScroll(coordinator, appBar, pager, 0, 0, 0, -range / 2, 0, new int[2]);
        settle();
        assertEquals("123 Main St $500,000", title.getText().toString());
        assertEquals(activity.getColor(R.color.listing_details_toolbar_text_color_expanded), title.getCurrentTextColor());

        activity.findViewById(R.id.btn_property_chat).performClick();
        await(() -> ((RecyclerView) activity.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount() == 2);
        // The details request count taken before recreate must not change, so the restored screen
        // keeps its details without loading them again.
        long loads = requests("/listing/details/D100");
        controller.recreate();
        ListingDetailsActivity restored = controller.get();
        // Runs the work posted during the restore before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, restored);
        assertTrue(restored.detailsLoaded);
        assertEquals(loads, requests("/listing/details/D100"));
        assertEquals(2, ((ViewPager) restored.findViewById(R.id.view_pager)).getAdapter().getCount());
        // The open chat panel and its two items survive recreation.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.chat_with_container).getVisibility());
        assertEquals(2, ((RecyclerView) restored.findViewById(R.id.chat_recycler_view)).getAdapter().getItemCount());
    }
}
