/*
 * Builds marker bitmaps in two steps. getDynamicBrandedMarker paints a blank tinted pin, then each
 * draw method copies it and puts text or a badge on the copy, so calls can be chained on each
 * result. The text methods share drawCentered, which relies on the pin shape made here: a body
 * over a pointer a quarter of the height tall.
 */
package com.aldevex.maps

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Draws the property map's marker bitmaps: a pin in the brand colour, the text, price or cluster
 * count on it, and a corner badge. Every draw returns a new bitmap; the base one is left as is.
 */
object MapMarkerUtil {
    enum class Badge(val letter: String) { Favorite("\u2665"), OpenHouse("O"), New("N"), PriceReduced("\u2193") }

    /** A pin tinted [color]; a mini pin is a third of the size, a visited one is faded. */
    fun getDynamicBrandedMarker(res: Resources, color: Int, isMiniPin: Boolean, previouslySelected: Boolean): Bitmap {
        val density = res.displayMetrics.density
        // At density 2 a full pin is 112 by 64 px and a mini pin 32 by 40. The floor of 1 keeps
        // createBitmap from getting a zero size.
        val width = ((if (isMiniPin) 16 else 56) * density).toInt().coerceAtLeast(1)
        val height = ((if (isMiniPin) 20 else 32) * density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            // Alpha is set after the colour, so it replaces the colour's own alpha with 150 of
            // 255.
            if (previouslySelected) alpha = 150
        }
        // A rounded body over a small downward pointer.
        val pointer = height / 4f
        val canvas = Canvas(bitmap)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height - pointer), 4 * density, 4 * density, paint)
        val path = Path().apply {
            moveTo(width / 2f - pointer, height - pointer)
            lineTo(width / 2f, height.toFloat())
            lineTo(width / 2f + pointer, height - pointer)
            close()
        }
        canvas.drawPath(path, paint)
        return bitmap
    }

    fun drawTextOntoMarker(bitmap: Bitmap, text: String, textColor: Int, isSelected: Boolean, tf: Typeface?, bold: Boolean, density: Float): Bitmap {
        // A selected marker's text is always white, whatever textColor is.
        return drawCentered(bitmap, text, if (isSelected) Color.WHITE else textColor, tf, 11 * density, bold)
    }

    fun drawClusterCountOntoMarker(bitmap: Bitmap, text: String, tf: Typeface?, isMiniPin: Boolean, density: Float): Bitmap {
        return drawCentered(bitmap, text, Color.WHITE, tf, (if (isMiniPin) 8 else 13) * density, true)
    }

    fun drawPriceOntoMarker(bitmap: Bitmap, text: String, textColor: Int, isSelected: Boolean, tf: Typeface?, density: Float): Bitmap {
        return drawCentered(bitmap, text, if (isSelected) Color.WHITE else textColor, tf, 12 * density, true)
    }

    /** A copy with a round badge in the top-right corner, or null if the marker has no room. */
    fun addBadge(bitmap: Bitmap, badge: Badge, badgeColor: Int, density: Float): Bitmap? {
        val radius = 7 * density
        // The badge is 14 dp across; at density 2, a bitmap under 28 px on either side gets none.
        if (bitmap.width < radius * 2 || bitmap.height < radius * 2) return null
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        val cx = result.width - radius
        canvas.drawCircle(cx, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = badgeColor })
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = radius * 1.4f
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative and descent positive, so this moves the baseline down by half the
        // glyph height and centres the letter on the circle.
        canvas.drawText(badge.letter, cx, radius - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        return result
    }

    private fun drawCentered(bitmap: Bitmap, text: String, textColor: Int, tf: Typeface?, size: Float, bold: Boolean): Bitmap {
        // Canvas needs a mutable bitmap, and the copy leaves the caller's base pin unchanged for
        // reuse.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = size
            textAlign = Paint.Align.CENTER
            typeface = tf
            isFakeBoldText = bold
        }
        // Centred in the body, above the pointer quarter.
        val body = result.height * 3 / 4f
        // For a 64 px pin the body is 48 px, so the text is centred on y 24.
        Canvas(result).drawText(text, result.width / 2f, body / 2 - (paint.ascent() + paint.descent()) / 2, paint)
        return result
    }
}
