/*
 * White, centred text on a rounded badge whose colour follows the rating thresholds. The padding
 * and corner radius are given in dp and scaled by the display density.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A school rating out of 10 as a coloured badge: green from 7, amber from 4, red below.
 */
public class SchoolRatingView extends AppCompatTextView {

    public SchoolRatingView (Context context, int rating) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 7 gives green, 6 and 4 give amber, and 3, 0 or a negative rating give red.
        // The text still reads as the rating over 10.
        int color = rating >= 7 ? Color.rgb(0x4C, 0xAF, 0x50) : rating >= 4 ? Color.rgb(0xFF, 0xA0, 0x00) : Color.rgb(0xF4, 0x43, 0x36);

        GradientDrawable badge = new GradientDrawable();
        badge.setColor(color);
        badge.setCornerRadius(4 * density);
        setBackground(badge);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Truncated to whole pixels before it is doubled. At density 2.625 this gives 10 px
        // vertically and 20 px horizontally.
        int padding = (int) (4 * density);
        setPadding(2 * padding, padding, 2 * padding, padding);
        setText(rating + "/10");
    }
}
