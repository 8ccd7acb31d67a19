package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ActionTest;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageUtils;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import events.EventBus;

@RunWith(RobolectricTestRunner.class)
public class MortgageCalcWidgetTest {

    final ActionTest.Events events = new ActionTest.Events();

    @Before
    public void setUp () {
        AppConfig config = AppConfig.getInstance();
        config.put("mraMortgageRate", "6");
        config.put("mraMortgageTermYears", "30");
        config.put("mraMortgageDownPaymentPercent", "20");
        config.put("mraMortgageHideHoa", "false");
        config.put("mraMortgageCalcDisclaimer", "https://x.test/disclaimer");
        config.put("mraMortgageRequestUrl", "https://x.test/preapproval");
        MortgageUtils.refresh();
        EventBus.register(events);
    }

    @After
    public void tearDown () {
        EventBus.unregister(events);
    }

    static HomeAnnotation listing (double price, int hoaFee) {
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setPrice(price);
        annotation.setHoaFee(hoaFee);
        return annotation;
    }

    @Test
    public void paymentAndHoaShownAndTapsPostActions () {
        MortgageCalcWidget widget = new MortgageCalcWidget(JsonParser.parseString(
                "{\"title\":\"Mortgage\",\"preapproved_enabled\":true}").getAsJsonObject(), listing(500000, 300));
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View view = widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);

        // 400,000 borrowed at 6% over 30 years
        assertEquals("$2,398", ((TextView) view.findViewById(R.id.monthly_payment)).getText().toString());
        assertEquals("HOA: $300/mo", ((TextView) view.findViewById(R.id.hoa)).getText().toString());

        view.findViewById(R.id.mortgage_calc_widget).performClick();
        view.findViewById(R.id.disclaimer_link).performClick();
        View preapproval = view.findViewById(R.id.pre_approved_button);
        assertEquals(View.VISIBLE, preapproval.getVisibility());
        preapproval.performClick();

        assertEquals(3, events.received.size());
        assertEquals(WidgetType.MortgageCalc, events.received.get(0).getWidgetType());
        assertNull(events.received.get(0).getAction());
        assertEquals("https://x.test/disclaimer", events.received.get(1).getActionUrl());
        assertEquals(Action.TYPE_ACTION_MORTGAGE_REQUEST_FORM, events.received.get(2).getAction().getType());
    }

    @Test
    public void paymentRules () {
        MortgageUtils utils = MortgageUtils.getInstance();
        assertEquals(0, utils.calculateMonthlyPayment(listing(0, 0)), 0);

        AppConfig.getInstance().put("mraMortgageRate", "0");
        AppConfig.getInstance().put("mraMortgageHideHoa", "true");
        MortgageUtils.refresh();
        assertEquals(400000.0 / 360, utils.calculateMonthlyPayment(listing(500000, 0)), 1e-9);

        MortgageCalcWidget widget = new MortgageCalcWidget(JsonParser.parseString("{}").getAsJsonObject(), listing(500000, 300));
        View view = widget.createView(Robolectric.setupActivity(AppCompatActivity.class).getLayoutInflater());
        assertEquals(View.GONE, view.findViewById(R.id.hoa).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.pre_approved_button).getVisibility());
    }
}
