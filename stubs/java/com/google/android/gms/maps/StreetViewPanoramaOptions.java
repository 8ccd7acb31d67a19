package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Google Maps' StreetViewPanoramaOptions (see StreetViewPanoramaView). */
public final class StreetViewPanoramaOptions {

    LatLng position;

    public StreetViewPanoramaOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
