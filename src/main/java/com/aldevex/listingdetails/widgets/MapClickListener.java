package com.aldevex.listingdetails.widgets;

import c5.c_2;

import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements c_2.e_2 {

    final MapReadyCallback callback;

    MapClickListener(MapReadyCallback callback) {
        this.callback = callback;
    }

    /**
     * Any tap opens map type 4 with amenities and street view off. The tapped position is not
     * used.
     */
    @Override
    public void w(LatLng latLng) {
        callback.widget.openMap(callback.mapView.getContext(), 4, false, false);
    }
}
