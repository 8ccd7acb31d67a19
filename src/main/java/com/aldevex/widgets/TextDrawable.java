/*
 * Draws a string centred on a filled circle or rectangle that fills the drawable's bounds, using
 * two anti-aliased paints set up once. Alpha and colour filters go to both paints, so fill and
 * text fade or tint together.
 */
package com.aldevex.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Text centred on a filled circle (round) or rectangle, e.g. a score badge.
 */
public class TextDrawable extends Drawable {

    final String text;
    final boolean round;
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable (String text, int textSizePx, int fillColor, int textColor, boolean round) {
        this.text = text;
        this.round = round;
        fillPaint.setColor(fillColor);
        textPaint.setColor(textColor);
        // The size is in pixels; any dp conversion is the caller's.
        textPaint.setTextSize(textSizePx);
        // With CENTER alignment, the x passed to drawText is the middle of the text.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getText () {
        return text;
    }

    @Override
    public void draw (Canvas canvas) {
        Rect bounds = getBounds();
        if (round)
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, fillPaint);
        else
            canvas.drawRect(bounds, fillPaint);

        // Ascent is negative and descent positive. Subtracting their half-sum puts the middle of
        // the glyphs on the centre: with ascent −28 and descent 7, the baseline sits 10.5 px below
        // the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha (int alpha) {
        fillPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter (ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity () {
        // Reported as translucent because the corners outside the circle are left undrawn and
        // alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
