/*
 * Draws property boundary polygons on the preview map once a BoundaryLoaderTask delivers them,
 * then hands the same polygons to the widget. MapReadyCallback creates it with the map it just
 * received. Each polygon becomes a white polyline whose width comes from a dimension resource. The
 * list is then copied into MapDirectionsWidget.boundaries, which openMap later passes to the
 * full-screen map.
 */
package com.aldevex.listingdetails.widgets;

import androidx.core.content.ContextCompat;

import boundaries.BoundaryLoaderTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.ArrayList;

class BoundaryLoadCallback implements BoundaryLoaderTask.Callback {

    final MapReadyCallback callback;
    final GoogleMap map;

    BoundaryLoadCallback(MapReadyCallback callback, GoogleMap map) {
        this.callback = callback;
        this.map = map;
    }

    @Override
    public void onBoundariesLoaded(ArrayList<CoordinateRegionPolygon> boundaries) {
        // With no map, drawing is skipped, but the boundaries are still stored on the widget
        // below.
        if (map != null) {
            int strokeColor = ContextCompat.getColor(callback.mapView.getContext(), android.R.color.white);
            int strokeWidth = BaseApplication.getAppResources().getDimensionPixelSize(R.dimen.details_map_boundary_width);

            for (CoordinateRegionPolygon boundary : boundaries) {
                // Null entries in the loaded list are skipped rather than drawn.
                if (boundary != null) {
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(boundary.getPoints());
                    options.color(strokeColor);
                    options.width(strokeWidth);
                    map.addPolyline(options);
                }
            }
        }

        // This runs whether or not a map was available. A new list replaces the widget's previous
        // one.
        callback.widget.boundaries = new ArrayList<>(boundaries);
    }
}
