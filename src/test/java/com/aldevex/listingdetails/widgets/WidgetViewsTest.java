/*
 * Builds each listing widget's view in a bare activity and checks the text and children it shows.
 * This covers history rows with timeline dots, school rows with or without a rating plus a
 * disclaimer, and the mortgage payment and HOA with their click events. It also covers a walk
 * score that is either given inline or fetched and faded in. hasContent is checked for inputs that
 * should produce no view, and the mortgage test resets AppConfig when it ends.
 */
package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionTest;
import com.aldevex.listingdetails.views.HistoryIconView;
import com.aldevex.listingdetails.views.SchoolRatingView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stub.StubBackend;
import com.aldevex.util.MortgageUtils;
import com.aldevex.widgets.TextDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import config.AppConfig;
import events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    /**
     * Shared with MapDirectionsWidgetTest. Inflates the widget with a fresh activity's inflater
     * and sets it as the content view so it is attached to a window.
     */
    static View show (ListingDetailsWidget widget) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View view = widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);
        return view;
    }

    static String text (View view) {
        return ((TextView) view).getText().toString();
    }

    static String text (View view, int id) {
        return text(view.findViewById(id));
    }

    /**
     * The score badge is a TextDrawable on the icon ImageView, and its text is read directly.
     */
    static String badge (View view) {
        return ((TextDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getText();
    }

    @Test
    public void historyRowPerEntryWithTimelineDot () {
        // The dot types differ in case and one colour is a name rather than hex, yet both entries
        // still make rows.
        HistoryWidget widget = new HistoryWidget(ParcelRoundTripTest.json("{'title':'History','header':'Date / Event','price_drop':'-2%','history':["
                + "{'date':'01/02/2024','event':'Listed','price':'$510,000','dot_type':'start','dot_color':'#4CAF50'},"
                + "{'date':'03/04/2024','event':'Price change','price':'$500,000','dot_type':'End','dot_color':'red'}]}"), null);
        View view = show(widget);
        assertEquals("-2%", text(view, R.id.price_drop));
        assertEquals(View.VISIBLE, view.findViewById(R.id.price_drop).getVisibility());
        ViewGroup rows = view.findViewById(R.id.row_data_container);
        assertEquals(2, rows.getChildCount());
        // Each row holds the dot view, then the date, event and price text views.
        ViewGroup row = (ViewGroup) rows.getChildAt(1);
        assertTrue(row.getChildAt(0) instanceof HistoryIconView);
        assertEquals("03/04/2024 Price change $500,000", text(row.getChildAt(1)) + " " + text(row.getChildAt(2)) + " " + text(row.getChildAt(3)));

        // An empty history list means no content.
        assertFalse(new HistoryWidget(ParcelRoundTripTest.json("{'header':'h','history':[]}"), null).hasContent());
        // An entry with only a dot colour counts for nothing, so the widget has no content.
        assertFalse(new HistoryWidget(ParcelRoundTripTest.json("{'history':[{'dot_color':'red'}]}"), null).hasContent());
    }

    @Test
    public void schoolsWithRatingOrNoRatingThenDisclaimer () {
        // The school without a name is dropped before any rows are made.
        ViewGroup view = (ViewGroup) show(new SchoolInfoWidget(ParcelRoundTripTest.json("{'title':'Schools','disclaimer':'Approximate','schools':["
                + "{'name':'Lincoln','subtitle':'K-5','description':'Public','rating':8},{'subtitle':'no name: dropped'},"
                + "{'name':'Oak High','description':'Private'}]}"), null));
        // title, a row and a divider per school, the disclaimer
        assertEquals(6, view.getChildCount());
        ViewGroup lincoln = (ViewGroup) view.getChildAt(1);
        assertEquals("Lincoln K-5 Public", text(lincoln.getChildAt(0)) + " " + text(lincoln.getChildAt(1)) + " " + text(lincoln.getChildAt(2)));
        assertTrue(lincoln.getChildAt(3) instanceof SchoolRatingView);
        // The rating view shows the rating out of 10.
        assertEquals("8/10", text(lincoln.getChildAt(3)));
        ViewGroup oak = (ViewGroup) view.getChildAt(3);
        // With no rating the row has three children, and the last is the no-rating text in place
        // of a rating view.
        assertEquals(3, oak.getChildCount());
        assertEquals(view.getContext().getString(R.string.details_school_no_rating_text), text(oak.getChildAt(2)));
        assertEquals("Approximate", text(view.getChildAt(5)));

        // Without a disclaimer the widget has no content, even though a school is named.
        assertFalse(new SchoolInfoWidget(ParcelRoundTripTest.json("{'schools':[{'name':'A'}]}"), null).hasContent());
    }

    @Test
    public void mortgagePaymentHoaAndActions () {
        AppConfig config = AppConfig.getInstance();
        config.put("mraMortgageRate", "6");
        config.put("mraMortgageTermYears", "30");
        config.put("mraMortgageDownPaymentPercent", "20");
        config.put("mraMortgageCalcDisclaimer", "https://x.test/disclaimer");
        config.put("mraMortgageRequestUrl", "https://x.test/preapproval");
        // MortgageUtils picks up these settings on refresh, so the refresh must follow the config
        // changes.
        MortgageUtils.refresh();
        HomeAnnotation listing = new HomeAnnotation();
        listing.setPrice(500000);
        listing.setHoaFee(300);
        // Collects the events that the widget's clicks post, in order.
        ActionTest.Events events = new ActionTest.Events();
        EventBus.register(events);

        View view = show(new MortgageCalcWidget(ParcelRoundTripTest.json("{'preapproved_enabled':true,'powered_by_logo':'http://localhost:1/logo.png'}"), listing));
        assertEquals(View.VISIBLE, view.findViewById(R.id.powered_by_layout).getVisibility());
        // 400,000 borrowed at 6% over 30 years
        assertEquals("$2,398", text(view, R.id.monthly_payment));
        assertEquals("HOA: $300/mo", text(view, R.id.hoa));
        // The three clicks post three events in order: the widget itself with no action, the
        // disclaimer link with its URL, and the pre-approval form action.
        view.findViewById(R.id.mortgage_calc_widget).performClick();
        view.findViewById(R.id.disclaimer_link).performClick();
        view.findViewById(R.id.pre_approved_button).performClick();
        // Unregistered before the asserts so that a failing assert cannot leave the subscriber
        // registered.
        EventBus.unregister(events);
        assertEquals(WidgetType.MortgageCalc, events.received.get(0).getWidgetType());
        assertNull(events.received.get(0).getAction());
        assertEquals("https://x.test/disclaimer", events.received.get(1).getActionUrl());
        assertEquals(Action.TYPE_ACTION_MORTGAGE_REQUEST_FORM, events.received.get(2).getAction().getType());

        // rules: no interest spreads the loan evenly; hidden HOA; no request URL, no pre-approval
        config.put("mraMortgageRate", "0");
        config.put("mraMortgageHideHoa", "true");
        config.put("mraMortgageRequestUrl", "");
        MortgageUtils.refresh();
        // With the rate at 0 the payment is 400,000 / 360 ≈ 1,111.11 a month.
        assertEquals(400000.0 / 360, MortgageUtils.getInstance().calculateMonthlyPayment(listing), 1e-9);
        view = show(new MortgageCalcWidget(ParcelRoundTripTest.json("{'preapproved_enabled':true}"), listing));
        assertEquals(View.GONE, view.findViewById(R.id.hoa).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pre_approved_button).getVisibility());
        // Restoring the default config and refreshing MortgageUtils keeps these settings out of
        // later tests.
        AppConfig.reset();
        MortgageUtils.refresh();
    }

    @Test
    public void walkScoreInlineAtOnceOrFetchedAndFadedIn () throws Exception {
        // With the score given inline, the badge and texts are filled at once and nothing is
        // fetched.
        View view = show(new WalkScoreWidget(ParcelRoundTripTest.json("{'score':'72','score_color':'#4CAF50',"
                + "'score_description':'Very Walkable','score_detail':'Errands on foot','url':''}"), null));
        assertEquals("72", badge(view));
        assertEquals("Walk Score® Very Walkable Errands on foot",
                text(view, R.id.walkscore_brand) + " " + text(view, R.id.description) + " " + text(view, R.id.details));

        StubBackend backend = StubBackend.start();
        String url = backend.url() + "/walkscore/L1";
        WalkScoreWidget widget = new WalkScoreWidget(ParcelRoundTripTest.json("{'url':'" + url + "'}"), null);
        view = show(widget);
        // Until the fetch ends, the badge and the description are empty placeholders.
        assertEquals("", badge(view));
        assertEquals("", text(view, R.id.description));
        // loaded is set once the fetch completes on its worker thread.
        MapDirectionsWidgetTest.await(() -> widget.loaded);
        // the cross-fade swaps the content halfway through, as the views are drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.draw(canvas);
        }
        // 88 and its description come from the stub's response.
        assertEquals("88", badge(view));
        assertEquals("Very Walkable", text(view, R.id.description));

        // a body that is not JSON leaves the placeholder instead of crashing the app
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            WalkScoreWidget notJson = new WalkScoreWidget(ParcelRoundTripTest.json("{'url':'" + backend.url() + "/photos/p.png'}"), null);
            view = show(notJson);
            // Waits for the request to reach the stub, then sleeps 300 ms and idles the looper so
            // the response has time to be handled.
            MapDirectionsWidgetTest.await(() -> backend.requests().stream().anyMatch(r -> r.path.equals("/photos/p.png")));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of(), crashes);
            assertEquals("", badge(view));
        } finally {
            // Restored so that later tests keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
