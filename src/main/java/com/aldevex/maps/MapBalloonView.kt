/*
 * A FrameLayout that paints its own white bubble behind one child. Padding of pointerSize at the
 * top and bottom keeps the child inside the rectangle, and onDraw adds a triangle in the strip
 * above or below it. setContentView swaps the single child, and setPointerPosition moves the
 * triangle and redraws.
 */
package com.aldevex.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The info window shown over a map marker: one content view in a white bubble with a pointer
 * arrow at the top or bottom edge, offsetPx from the left.
 */
class MapBalloonView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class PointerPosition { TOP, BOTTOM }

    private val pointerSize = (10 * resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val path = Path()
    var pointerPosition = PointerPosition.BOTTOM
        private set
    var pointerOffset = 0
        private set

    var contentView: View? = null
        private set

    init {
        // FrameLayout skips onDraw by default; without this the bubble and pointer are never
        // painted.
        setWillNotDraw(false)
        setPadding(0, pointerSize, 0, pointerSize)
    }

    fun setContentView(view: View) {
        removeAllViews()
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        addView(view)
        contentView = view
    }

    fun setPointerPosition(position: PointerPosition, offsetPx: Int) {
        pointerPosition = position
        pointerOffset = offsetPx
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, pointerSize.toFloat(), width.toFloat(), (height - pointerSize).toFloat(), paint)
        // The tip is kept one pointer half-width from each side, so the triangle stays on the
        // view. With pointerSize 20 and width 200, an offset of 5 becomes 20 and 300 becomes 180.
        // maxOf keeps the range valid when the view is narrower than two pointer sizes.
        val x = pointerOffset.coerceIn(pointerSize, maxOf(pointerSize, width - pointerSize)).toFloat()
        path.reset()
        if (pointerPosition == PointerPosition.TOP) {
            path.moveTo(x - pointerSize, pointerSize.toFloat())
            path.lineTo(x, 0f)
            path.lineTo(x + pointerSize, pointerSize.toFloat())
        } else {
            val base = (height - pointerSize).toFloat()
            path.moveTo(x - pointerSize, base)
            path.lineTo(x, height.toFloat())
            path.lineTo(x + pointerSize, base)
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
