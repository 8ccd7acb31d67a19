/*
 * A custom view that draws a timeline marker centred in its bounds. It draws the vertical line
 * segments that the dot type asks for, then a filled circle whose radius is half of the shorter
 * half-dimension.
 */
package com.aldevex.listingdetails.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.aldevex.listingdetails.models.HistoryRowData;

/**
 * A history timeline dot with its line segments: Start has a line down, End a line up, Both a line
 * through, Single (or no type) the dot only.
 */
public class HistoryIconView extends View {

    final HistoryRowData.DotType dotType;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HistoryIconView (Context context, HistoryRowData.DotType dotType, int color) {
        super(context);
        this.dotType = dotType;
        paint.setColor(color);
        // Two dp converted to pixels with the display density, for example 6 px at density 3.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // For example, a 40x60 view has its centre at (20, 30) and a radius of 10.
        float radius = Math.min(cx, cy) / 2f;

        // End and Both draw from the top edge to the centre; Start and Both draw from the centre
        // to the bottom edge. Single or null draws no line.
        if (dotType == HistoryRowData.DotType.End || dotType == HistoryRowData.DotType.Both)
            canvas.drawLine(cx, 0, cx, cy, paint);
        if (dotType == HistoryRowData.DotType.Start || dotType == HistoryRowData.DotType.Both)
            canvas.drawLine(cx, cy, cx, getHeight(), paint);

        canvas.drawCircle(cx, cy, radius, paint);
    }
}
