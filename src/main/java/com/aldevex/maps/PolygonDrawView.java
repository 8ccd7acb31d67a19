/*
 * A touch-driven view with two kinds of state: the points of the stroke being drawn and the closed
 * paths of finished outlines. Down starts a stroke and, unless several outlines are allowed, drops
 * the old ones. Move extends the stroke. Up closes it into an outline and reports its points if it
 * has at least three. Every handled event redraws: outlines are filled and then stroked, with the
 * open stroke on top.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Freehand lasso over the map: a finger stroke is drawn as it goes and, when the finger lifts,
 * its screen points are handed to the listener as one closed polygon.
 */
public class PolygonDrawView extends View {
    public interface OnPolygonDrawnListener {
        void onPolygonDrawn(List<Point> points);
    }

    /**
     * Points are in the view's own pixel coordinates, rounded from the touch event.
     */
    private final List<Point> stroke = new ArrayList<>();
    private final List<Path> polygons = new ArrayList<>();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint polygonStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint polygonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPolygonDrawnListener listener;
    /**
     * False by default, so each new touch replaces the outline drawn before.
     */
    private boolean allowMultiplePolygons;

    public PolygonDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 3 * getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(width);
        polygonStrokePaint.setStyle(Paint.Style.STROKE);
        polygonStrokePaint.setStrokeWidth(width);
        polygonFillPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener) {
        this.listener = listener;
    }

    public void setAllowMultiplePolygons(boolean allow) {
        allowMultiplePolygons = allow;
    }

    public void setDrawStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    public void setPolygonStrokeColor(int color) {
        polygonStrokePaint.setColor(color);
    }

    public void setPolygonFillColor(int color) {
        polygonFillPaint.setColor(color);
    }

    /** Drops the stroke in progress and the finished outlines. */
    public void clear() {
        stroke.clear();
        polygons.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!allowMultiplePolygons) {
                    polygons.clear();
                }
                stroke.clear();
                stroke.add(point);
                break;
            case MotionEvent.ACTION_MOVE:
                stroke.add(point);
                break;
            case MotionEvent.ACTION_UP:
                stroke.add(point);
                // A tap or a two-point line encloses nothing.
                if (stroke.size() > 2) {
                    polygons.add(toPath(stroke, true));
                    if (listener != null) {
                        // A copy, since the stroke list is cleared right after and reused for the
                        // next touch. The points come without a repeated first point; the polygon
                        // is closed only in the drawn Path.
                        listener.onPolygonDrawn(new ArrayList<>(stroke));
                    }
                }
                stroke.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                stroke.clear();
                break;
            // Other actions, such as a second finger going down, are not consumed and cause no
            // redraw.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path polygon : polygons) {
            // Fill goes first so the outline is painted over the fill's edge.
            canvas.drawPath(polygon, polygonFillPaint);
            canvas.drawPath(polygon, polygonStrokePaint);
        }
        if (!stroke.isEmpty()) {
            // The live stroke is rebuilt from its points on every frame and left open.
            canvas.drawPath(toPath(stroke, false), strokePaint);
        }
    }

    /**
     * Joins the points in order with straight lines. An empty list gives an empty path, and a
     * single point gives only a move.
     */
    private static Path toPath(List<Point> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }
}
