/*
 * Latitude and longitude map linearly onto the view, where Google Maps uses Web Mercator, which
 * stretches latitude away from the equator. No map imagery is drawn.
 */
package com.aldevex.maps.standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the map renderer (Google Maps' MapView cannot draw without Play services): a plain
 * view that keeps the camera (centre and span), the markers and the polygons it is given, converts
 * between screen points and coordinates with a linear projection, pans on drag, reports camera
 * changes, marker and map taps, and draws markers, polygons and lines flat on a plain background
 * (or, at street level, a plain horizon).
 */
public class PlainMapView extends FrameLayout {
    public interface OnCameraChangeListener {
        void onCameraChange(PlainMapView map);
    }

    public interface OnMarkerClickListener {
        void onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    /** A marker: its position, icon (anchored at the bottom centre) and the item it shows. */
    public static class Marker {
        public final LatLng position;
        public final Drawable icon;
        public final Object data;
        public final int zIndex;
        public boolean visible = true;

        Marker(LatLng position, Drawable icon, Object data, int zIndex) {
            this.position = position;
            this.icon = icon;
            this.data = data;
            this.zIndex = zIndex;
        }
    }

    /** A filled outline, with the tag it was drawn under. */
    public static class Polygon {
        public final List<LatLng> points;
        public final float strokeWidth;
        public final int strokeColor;
        public final int fillColor;
        public final String tag;

        Polygon(List<LatLng> points, float strokeWidth, int strokeColor, int fillColor, String tag) {
            this.points = points;
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
            this.tag = tag;
        }
    }

    private double centerLatitude;
    private double centerLongitude;
    private double latitudeSpan = 0.1;
    private double longitudeSpan = 0.1;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polygon> lines = new ArrayList<>();
    private Marker selectedMarker;
    private boolean satellite;
    private boolean streetLevel;
    private boolean myLocationEnabled;
    private boolean gesturesEnabled = true;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public PlainMapView(Context context) {
        this(context, null);
    }

    public PlainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt((int) e.getX(), (int) e.getY());
                if (marker != null && markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                } else if (marker == null && mapClickListener != null) {
                    mapClickListener.onMapClick(fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
                return marker != null || mapClickListener != null;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (gesturesEnabled) scrollMapBy(Math.round(dx), Math.round(dy));
                return true;
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Off: a drag no longer pans the map (taps still reach the listeners). */
    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    // === Camera ===

    /** Centres the map; a span of 0 or less keeps the current one. */
    public void moveCamera(double latitude, double longitude, double latSpan, double lngSpan) {
        centerLatitude = latitude;
        centerLongitude = longitude;
        if (latSpan > 0) latitudeSpan = latSpan;
        if (lngSpan > 0) longitudeSpan = lngSpan;
        cameraChanged();
    }

    /** Pans by screen pixels (positive x moves the view right, positive y down). */
    public void scrollMapBy(int x, int y) {
        if (getWidth() == 0 || getHeight() == 0) return;
        // The centre is neither wrapped past ±180 longitude nor limited in latitude, as Google
        // Maps does for its camera.
        centerLongitude += x * longitudeSpan / getWidth();
        centerLatitude -= y * latitudeSpan / getHeight();
        cameraChanged();
    }

    public LatLng getCenter() {
        return new LatLng(centerLatitude, centerLongitude);
    }

    public double getLatitudeSpan() {
        return latitudeSpan;
    }

    public double getLongitudeSpan() {
        return longitudeSpan;
    }

    /** Web-map zoom level that shows the current longitude span across the view. */
    public float getZoom() {
        // This ignores the view's width, while in Google Maps zoom z shows 360 degrees over 256 ×
        // 2^z dp. For a view 512 dp wide spanning 1 degree, Google Maps gives zoom log2(720) ≈
        // 9.49 and this gives log2(360) ≈ 8.49.
        return (float) (Math.log(360.0 / longitudeSpan) / Math.log(2));
    }

    // === Projection ===

    public Point toScreenLocation(LatLng position) {
        int x = (int) Math.round((position.longitude - centerLongitude) / longitudeSpan * getWidth() + getWidth() / 2.0);
        int y = (int) Math.round((centerLatitude - position.latitude) / latitudeSpan * getHeight() + getHeight() / 2.0);
        return new Point(x, y);
    }

    /** The coordinate under a screen point, or null before the view has a size. */
    public LatLng fromScreenLocation(Point point) {
        if (getWidth() == 0 || getHeight() == 0) return null;
        double lng = centerLongitude + (point.x - getWidth() / 2.0) / getWidth() * longitudeSpan;
        double lat = centerLatitude - (point.y - getHeight() / 2.0) / getHeight() * latitudeSpan;
        return new LatLng(lat, lng);
    }

    /** Screen bounds of a marker's icon, which hangs above its point. */
    public Rect getMarkerBounds(Marker marker) {
        Point p = toScreenLocation(marker.position);
        int w = marker.icon != null ? marker.icon.getIntrinsicWidth() : 0;
        int h = marker.icon != null ? marker.icon.getIntrinsicHeight() : 0;
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    // === Markers and polygons ===

    public Marker addMarker(LatLng position, Drawable icon, Object data, int zIndex) {
        Marker marker = new Marker(position, icon, data, zIndex);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (selectedMarker == marker) selectedMarker = null;
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        selectedMarker = null;
        invalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setSelectedMarker(Marker marker) {
        selectedMarker = marker;
        invalidate();
    }

    public Marker getSelectedMarker() {
        return selectedMarker;
    }

    public void setMarkersVisible(boolean visible) {
        for (Marker marker : markers) marker.visible = visible;
        invalidate();
    }

    public Polygon addPolygon(List<LatLng> points, float strokeWidth, int strokeColor, int fillColor, String tag) {
        Polygon polygon = new Polygon(points, strokeWidth, strokeColor, fillColor, tag);
        polygons.add(polygon);
        invalidate();
        return polygon;
    }

    public void clearPolygons() {
        polygons.clear();
        invalidate();
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** An open line, drawn over the polygons. */
    public Polygon addLine(List<LatLng> points, float width, int color) {
        Polygon line = new Polygon(points, width, color, Color.TRANSPARENT, null);
        lines.add(line);
        invalidate();
        return line;
    }

    public List<Polygon> getLines() {
        return lines;
    }

    public void setSatellite(boolean satellite) {
        this.satellite = satellite;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** At street level the view shows a horizon at the camera's centre in place of the map. */
    public void setStreetLevel(boolean streetLevel) {
        this.streetLevel = streetLevel;
        invalidate();
    }

    public boolean isStreetLevel() {
        return streetLevel;
    }

    /**
     * The flag is only stored and nothing is drawn for it, unlike Google Maps' my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // === Touch and drawing ===

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cameraChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (streetLevel) {
            canvas.drawColor(Color.rgb(170, 200, 230));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(120, 120, 110));
            canvas.drawRect(0, getHeight() / 2f, getWidth(), getHeight(), paint);
            return;
        }
        canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(232, 228, 216));
        for (Polygon polygon : polygons) {
            drawShape(canvas, polygon, true);
        }
        for (Polygon line : lines) {
            drawShape(canvas, line, false);
        }
        List<Marker> ordered = new ArrayList<>(markers);
        ordered.sort((a, b) -> Integer.compare(a.zIndex, b.zIndex));
        for (Marker marker : ordered) {
            if (!marker.visible || marker.icon == null) continue;
            marker.icon.setState(marker == selectedMarker ? new int[]{android.R.attr.state_selected} : new int[0]);
            marker.icon.setBounds(getMarkerBounds(marker));
            marker.icon.draw(canvas);
        }
    }

    private void drawShape(Canvas canvas, Polygon polygon, boolean closed) {
        Path path = new Path();
        for (int i = 0; i < polygon.points.size(); i++) {
            Point p = toScreenLocation(polygon.points.get(i));
            if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
        }
        if (closed) {
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.fillColor);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polygon.strokeWidth);
        paint.setColor(polygon.strokeColor);
        canvas.drawPath(path, paint);
    }

    private Marker markerAt(int x, int y) {
        Marker hit = null;
        for (Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            Marker marker = it.next();
            if (marker.visible && getMarkerBounds(marker).contains(x, y)) hit = marker;
        }
        return hit;
    }

    private void cameraChanged() {
        invalidate();
        if (cameraListener != null) cameraListener.onCameraChange(this);
    }
}
