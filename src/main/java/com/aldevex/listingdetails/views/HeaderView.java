/*
 * Builds the listing header in code: a full-size, centre-cropped WebImage with a bottom-aligned
 * vertical strip over it that holds the price-drop text, a row of value/label texts and a list of
 * open-house lines. bindAnnotation sets the photo and the open houses from a HomeAnnotation.
 * bindDetails later fills the price drop and the labels from the loaded HeaderWidget. setTitleView
 * supplies the text colour that those labels copy. Both bind methods clear their container first,
 * so binding again replaces the rows instead of adding to them.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.aldevex.R;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.widgets.HeaderWidget;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ListingPhoto;
import com.aldevex.search.OpenHouse;
import com.aldevex.widgets.WebImage;

import java.util.List;

import events.EventBus;

/**
 * The top of the listing screen: the main photo with the price drop, the value/label pairs
 * (beds, baths ...) and the open houses over it.
 */
public class HeaderView extends FrameLayout {

    private final WebImage photo;
    private final TextView priceDrop;
    private final LinearLayout labels, openHouses;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        photo = new WebImage(context);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so FrameLayout draws the photo beneath the strip that is added after it.
        addView(photo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        bottom.setPadding(padding, padding, padding, padding);
        priceDrop = new TextView(context);
        // Stays hidden until bindDetails receives a non-empty price drop.
        priceDrop.setVisibility(GONE);
        bottom.addView(priceDrop);
        labels = new LinearLayout(context);
        bottom.addView(labels);
        openHouses = new LinearLayout(context);
        openHouses.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(openHouses);
        // Gravity.BOTTOM pins the strip to the lower edge over the photo, and the strip is only as
        // tall as its content.
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Shows the number of photos in the count view, hidden when there are none. */
    public void setImageCountView(TextView imageCountView, HomeAnnotation annotation) {
        if (imageCountView != null) {
            // The count comes from the photo list for the grid-size key in resources, not from the
            // "large" list that bindAnnotation shows. With 12 photos, the plural resource gets 12
            // both to choose its form and to fill in the number.
            int count = annotation.getPhotos(getResources().getString(R.string.listing_details_photo_grid_size)).size();
            imageCountView.setText(getResources().getQuantityString(R.plurals.listing_details_photo_count, count, count));
            // With zero photos the view is hidden, so no zero count is shown.
            imageCountView.setVisibility(count > 0 ? VISIBLE : GONE);
        }
    }

    /** Shows the listing's first photo and its open houses; a tapped open house posts its index. */
    public void bindAnnotation(HomeAnnotation annotation) {
        List<ListingPhoto> photos = annotation.getPhotos("large");
        // If there are no large photos, the WebImage keeps whatever image it already had.
        if (!photos.isEmpty()) {
            photo.setImageUrl(photos.get(0).getUrl());
        }
        // Cleared first so that binding another annotation replaces the open-house lines.
        openHouses.removeAllViews();
        for (int i = 0; i < annotation.getOpenHouses().size(); i++) {
            // A final copy is needed because the lambda cannot capture the loop variable. The
            // posted index is the open house's position in getOpenHouses().
            final int index = i;
            OpenHouse openHouse = annotation.getOpenHouses().get(i);
            TextView view = new TextView(getContext());
            view.setText("Open house " + DateUtils.formatDateTime(getContext(), openHouse.getStart().getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
            // Opaque white, so the lines read over the photo.
            view.setTextColor(0xFFFFFFFF);
            view.setOnClickListener(v -> EventBus.post(new OpenHouseDateEvent(index)));
            openHouses.addView(view);
        }
    }

    /** The header's bottom text takes the colour of the toolbar title over it. */
    public void setTitleView(TextView titleView) {
        // Only the price-drop colour is set here. bindDetails copies it onto each label, so this
        // call must come before bindDetails for the labels to match.
        priceDrop.setTextColor(titleView.getCurrentTextColor());
    }

    /** Shows the loaded price drop and value/label pairs. */
    public void bindDetails(HeaderWidget header, HomeAnnotation annotation) {
        priceDrop.setText(header.getPriceDrop());
        // A null or empty price drop hides the text.
        priceDrop.setVisibility(TextUtils.isEmpty(header.getPriceDrop()) ? GONE : VISIBLE);
        labels.removeAllViews();
        // A null label list leaves the row with no children, so the check below hides it.
        if (header.getLabels() != null) {
            for (Pair<String, String> label : header.getLabels()) {
                TextView view = new TextView(getContext());
                view.setText(label.first + " " + label.second);
                view.setTextColor(priceDrop.getCurrentTextColor());
                view.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.small_padding), 0);
                labels.addView(view);
            }
        }
        labels.setVisibility(labels.getChildCount() > 0 ? VISIBLE : GONE);
    }
}
