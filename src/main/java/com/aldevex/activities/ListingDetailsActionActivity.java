/*
 * onCreate reads the widget event and finishes at once without one. The mortgage widget gets the
 * calculator layout. Every other widget gets a layout built in code: a title, the address, and a
 * web view filling the rest when the action has a URL. Both paths set RESULT_OK straight away, so
 * any way of leaving reports success. The calculator keeps four fields that share one text
 * watcher, which recomputes the payment on each edit.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageUtils;

import java.math.BigDecimal;

import config.AppConfig;

/**
 * The sub-screen of a listing widget, given as "widgetAction": the mortgage calculator for the
 * mortgage widget, the action's web page when it has a URL (the brand's mortgage request page for
 * the pre-approval form), else the widget's name and the listing's address. Closing it reports
 * RESULT_OK to the listing screen, which refreshes what the widget changed.
 */
public class ListingDetailsActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WidgetActionEvent event = getIntent().getParcelableExtra("widgetAction");
        // Without an event there is nothing to show. No result is set, so the caller receives
        // RESULT_CANCELED.
        if (event == null) {
            finish();
            return;
        }
        if (event.getWidgetType() == WidgetType.MortgageCalc) {
            showCalculator(event.getAnnotation());
            setResult(RESULT_OK);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        // The action's title wins, then the widget type's enum name, then an empty string.
        title.setText(event.getAction() != null && event.getAction().getTitle() != null ? event.getAction().getTitle()
                : event.getWidgetType() != null ? event.getWidgetType().name() : "");
        layout.addView(title);
        if (event.getAnnotation() != null) {
            TextView address = new TextView(this);
            address.setText(event.getAnnotation().getAddressLine());
            layout.addView(address);
        }
        // The page needs both an action and a non-empty action URL. This holds even for the
        // mortgage form, whose loaded URL comes from the app config instead.
        if (event.getAction() != null && !TextUtils.isEmpty(event.getActionUrl())) {
            WebView page = new WebView(this);
            if (!TextUtils.isEmpty(event.getAction().getUserAgent())) {
                // Set before loadUrl, so the first request already carries this user agent.
                page.getSettings().setUserAgentString(event.getAction().getUserAgent());
            }
            page.loadUrl(event.getAction().getType() == Action.TYPE_ACTION_MORTGAGE_REQUEST_FORM
                    ? AppConfig.getInstance().getString("mraMortgageRequestUrl") : event.getActionUrl());
            // Zero height with weight 1 makes the web view take all the height left under the
            // title and address.
            layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(layout);
        setResult(RESULT_OK);
    }

    /**
     * The monthly payment (MortgageUtils) for the listing's price and the brand's rate, term and
     * down payment, worked out again as any of them is edited.
     */
    void showCalculator(HomeAnnotation annotation) {
        setContentView(R.layout.activity_mortgage_calculator);
        MortgageUtils mortgage = MortgageUtils.getInstance();
        // Without a listing, the price starts at 0.
        final EditText price = field(R.id.mortgage_price, annotation != null ? annotation.getPrice() : 0);
        final EditText rate = field(R.id.mortgage_rate, mortgage.getRatePercent());
        final EditText term = field(R.id.mortgage_term, mortgage.getTermYears());
        final EditText downPayment = field(R.id.mortgage_down_payment, mortgage.getDownPaymentPercent());
        final TextView payment = findViewById(R.id.monthly_payment);
        TextWatcher calculate = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // number gives 0 for any field that is not a number. The term is cut to whole
                // years, so "30.5" is passed as 30.
                payment.setText(MortgageUtils.currencyFormat.format(MortgageUtils.calculateMonthlyPayment(
                        number(price), number(rate), (int) number(term), number(downPayment))));
            }
        };
        for (EditText input : new EditText[] {price, rate, term, downPayment}) {
            input.addTextChangedListener(calculate);
        }
        // Runs once at the start so the payment shows before any edit; the null argument is never
        // read.
        calculate.afterTextChanged(null);
    }

    private EditText field(int id, double value) {
        EditText input = findViewById(id);
        // BigDecimal prints without an exponent or trailing zeros. For example, 30.0 shows as "30"
        // and 1.0E7 as "10000000".
        input.setText(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
        return input;
    }

    /** The number typed in, or 0 while it is not one. */
    private static double number(EditText input) {
        try {
            // An empty field or a partial entry such as "." or "-" throws here and counts as 0.
            return Double.parseDouble(input.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
