package com.aldevex.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.listingdetails.events.WidgetActionEvent;

/**
 * The sub-screen of a listing widget, given as "widgetAction": the action's web page when it has
 * a URL, else the widget's name and the listing's address. Closing it reports RESULT_OK to the
 * listing screen, which refreshes what the widget changed.
 */
public class ListingDetailsActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WidgetActionEvent event = getIntent().getParcelableExtra("widgetAction");
        if (event == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(event.getAction() != null && event.getAction().getTitle() != null ? event.getAction().getTitle()
                : event.getWidgetType() != null ? event.getWidgetType().name() : "");
        layout.addView(title);
        if (event.getAnnotation() != null) {
            TextView address = new TextView(this);
            address.setText(event.getAnnotation().getAddressLine());
            layout.addView(address);
        }
        if (event.getAction() != null && !TextUtils.isEmpty(event.getActionUrl())) {
            WebView page = new WebView(this);
            if (!TextUtils.isEmpty(event.getAction().getUserAgent())) {
                page.getSettings().setUserAgentString(event.getAction().getUserAgent());
            }
            page.loadUrl(event.getActionUrl());
            layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(layout);
        setResult(RESULT_OK);
    }
}
