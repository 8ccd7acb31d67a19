/*
 * Sets up the preview map once getMapAsync delivers it. If the listing has directions, the camera
 * is centred on its location at zoom 19. Gestures are disabled and taps are routed to
 * MapClickListener. When the widget has a boundaries URL, it starts a BoundaryLoaderTask whose
 * result goes to BoundaryLoadCallback, and registers a DetachCancelListener that cancels the task
 * when the view is detached.
 */
package com.aldevex.listingdetails.widgets;

import android.text.TextUtils;

import boundaries.BoundaryLoaderTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

class MapReadyCallback implements OnMapReadyCallback {

    final MapDirectionsWidget widget;
    final MapView mapView;

    MapReadyCallback(MapDirectionsWidget widget, MapView mapView) {
        this.widget = widget;
        this.mapView = mapView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Initialises the Maps SDK before CameraUpdateFactory is used below.
        MapsInitializer.initialize(mapView.getContext());
        // A listing without a location (no directions either) leaves the camera where it is.
        if (widget.annotation.hasDirections()) {
            LatLng mapCenter = new LatLng(widget.annotation.getLocation().getLatitude(), widget.annotation.getLocation().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 19));
        }
        // With every gesture off, the map is a static preview; taps still reach the click listener
        // set next.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.setOnMapClickListener(new MapClickListener(this));

        if (!TextUtils.isEmpty(widget.boundariesUrl)) {
            BoundaryLoaderTask loadBoundaries = new BoundaryLoaderTask(new BoundaryLoadCallback(this, map));
            loadBoundaries.execute(widget.boundariesUrl);
            // The listener holds this particular task, so only the load started here is cancelled
            // on detach.
            mapView.addOnAttachStateChangeListener(new DetachCancelListener(this, loadBoundaries));
        }
    }
}
