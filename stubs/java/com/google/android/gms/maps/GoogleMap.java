package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.aldevex.maps.standin.PlainMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for Google Maps' GoogleMap (see MapView): draws on its PlainMapView. A marker is a
 * plain red pin carrying its title as the marker's data; map types 2 (satellite) and 4 (hybrid)
 * draw the satellite background.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final PlainMapView view;
    private final UiSettings uiSettings;

    GoogleMap(PlainMapView view) {
        this.view = view;
        uiSettings = new UiSettings(view);
    }

    public void addMarker(MarkerOptions options) {
        GradientDrawable pin = new GradientDrawable();
        pin.setShape(GradientDrawable.OVAL);
        pin.setColor(Color.RED);
        int size = Math.round(16 * view.getResources().getDisplayMetrics().density);
        pin.setSize(size, size);
        view.addMarker(options.getPosition(), pin, options.getTitle(), 0);
    }

    public void addPolyline(PolylineOptions options) {
        view.addLine(options.getPoints(), options.getWidth(), options.getColor());
    }

    /** Zoom z shows 360 / 2^z degrees across the view. */
    public void moveCamera(CameraUpdate update) {
        // The span ignores the view's size. Zoom 10 on a 512 dp view spans 360 × 512 / (256 ×
        // 1024) ≈ 0.70 degrees in Google Maps, but 360 / 1024 ≈ 0.35 here.
        double span = 360 / Math.pow(2, update.zoom);
        view.moveCamera(update.target.latitude, update.target.longitude, span, span);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        view.setOnMapClickListener(listener == null ? null : listener::onMapClick);
    }

    public void setMapType(int type) {
        view.setSatellite(type == 2 || type == 4);
    }
}
