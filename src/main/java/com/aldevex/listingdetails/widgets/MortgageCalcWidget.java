/*
 * Mortgage calculator teaser for a listing. parseJson, called from the base constructor, computes
 * the monthly payment and HOA fee from the annotation through MortgageUtils. The JSON constructor
 * then reads the pre-approval flag and the powered-by logo URL. createView shows the payment, an
 * optional HOA line, a disclaimer link, an optional pre-approval button and an optional logo. Its
 * taps post WidgetActionEvents on the EventBus for the host screen to handle.
 */
package com.aldevex.listingdetails.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MortgageUtils;
import com.aldevex.widgets.WebImage;

import events.EventBus;

import java.util.HashMap;
import java.util.Locale;

import config.AppConfig;

public class MortgageCalcWidget extends ListingDetailsWidget {

    double monthlyPayment;
    int hoaFee;
    boolean preapprovedEnabled;
    String poweredByLogo;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MortgageCalcWidget>() {
        @Override
        public MortgageCalcWidget createFromParcel(Parcel source) {
            return new MortgageCalcWidget(source);
        }

        @Override
        public MortgageCalcWidget[] newArray(int size) {
            return new MortgageCalcWidget[size];
        }
    };

    /**
     * The order matches writeToParcel: base fields, payment, HOA fee, pre-approval flag, logo.
     */
    protected MortgageCalcWidget(Parcel parcel) {
        super(parcel);
        monthlyPayment = parcel.readDouble();
        hoaFee = parcel.readInt();
        preapprovedEnabled = parcel.readByte() == 1;
        poweredByLogo = parcel.readString();
    }

    public MortgageCalcWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
        // Read after super() returns, after parseJson. A missing logo becomes "", which createView
        // treats as no logo.
        poweredByLogo = jsonObject.has("powered_by_logo") ? jsonObject.get("powered_by_logo").getAsString() : "";
        preapprovedEnabled = jsonObject.has("preapproved_enabled") && jsonObject.get("preapproved_enabled").getAsBoolean();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_detail_widget_mortgage_calc, null, false);
        // A tap anywhere on the widget posts a MortgageCalc event and sends two analytics events:
        // a tracked event and a named event with source "listing".
        view.findViewById(R.id.mortgage_calc_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.post(new WidgetActionEvent(WidgetType.MortgageCalc));
                HsAnalytics.trackEvent("mortgage calculator", "open mortgage calculator", "from ldp");

                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put("source", "listing");
                AnalyticsEvent event = AnalyticsEvent.create("Connect Mortgage Calculator Opened", eventParams);
                HsAnalytics.sendEvent(event);
            }
        });

        applyTitle(view.findViewById(R.id.widget_title));

        TextView monthlyPaymentTextView = view.findViewById(R.id.monthly_payment);
        // Each optional view is null-checked, so the layout may omit it.
        if (monthlyPaymentTextView != null) {
            monthlyPaymentTextView.setText(MortgageUtils.currencyFormat.format(monthlyPayment));
        }

        TextView hoaTextView = view.findViewById(R.id.hoa);
        if (hoaTextView != null) {
            // The HOA line appears only for a positive fee that MortgageUtils does not ask to
            // hide; for example, a fee of 0 hides the line.
            if (hoaFee > 0 && !MortgageUtils.getInstance().shouldHideHoa()) {
                String formatString = BaseApplication.getAppResources().getString(R.string.details_mort_calc_hoa);
                hoaTextView.setText(String.format(Locale.getDefault(), formatString, MortgageUtils.currencyFormat.format(hoaFee)));
            } else {
                hoaTextView.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.disclaimer_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disclaimer URL is read from AppConfig when the link is tapped, not when the
                // view is built.
                String url = AppConfig.getInstance().getString("mraMortgageCalcDisclaimer");
                EventBus.post(new WidgetActionEvent(new Action(url)));
            }
        });

        View preapprovedButton = view.findViewById(R.id.pre_approved_button);
        // The button appears only when the view exists, the JSON enabled pre-approval and
        // AppConfig has a non-empty request URL. The tap posts a fixed action name rather than
        // that URL.
        if (preapprovedButton != null && preapprovedEnabled && !TextUtils.isEmpty(AppConfig.getInstance().getString("mraMortgageRequestUrl"))) {
            preapprovedButton.setVisibility(View.VISIBLE);
            preapprovedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.post(new WidgetActionEvent(new Action("mortgage-request-form")));
                }
            });
        }

        WebImage poweredByWebImage = view.findViewById(R.id.powered_by_image);
        // The logo container is revealed only when a non-empty logo URL was parsed.
        if (poweredByWebImage != null && !TextUtils.isEmpty(poweredByLogo)) {
            view.findViewById(R.id.powered_by_layout).setVisibility(View.VISIBLE);
            poweredByWebImage.setImageUrl(poweredByLogo);
        }

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MortgageCalc;
    }

    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    public void parseJson(JsonObject jsonObject, HomeAnnotation annotation) {
        // The JSON is ignored here; both values are derived from the annotation.
        monthlyPayment = MortgageUtils.getInstance().calculateMonthlyPayment(annotation);
        hoaFee = MortgageUtils.getHoaFee(annotation);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Write order matches the Parcel constructor: payment, HOA fee, pre-approval byte, logo.
        dest.writeDouble(monthlyPayment);
        dest.writeInt(hoaFee);
        dest.writeByte(preapprovedEnabled ? (byte)1 : (byte)0);
        dest.writeString(poweredByLogo);
    }
}
