/*
 * Any tap on the preview map opens the full map through the widget's openMap with map type 4 and
 * both amenities and street view off. The tapped coordinates are ignored.
 */
package com.aldevex.listingdetails.widgets;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {

    final MapReadyCallback callback;

    MapClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        callback.widget.openMap(callback.mapView.getContext(), 4, false, false);
    }
}
