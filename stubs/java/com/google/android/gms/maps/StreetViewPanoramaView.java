package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for Google Maps' StreetViewPanoramaView (see MapView): the plain renderer at street
 * level, centred on the options' position, with MapView's lifecycle calls.
 */
public class StreetViewPanoramaView extends MapView {

    public StreetViewPanoramaView(Context context, StreetViewPanoramaOptions options) {
        super(context);
        setStreetLevel(true);
        if (options.position != null) {
            moveCamera(options.position.latitude, options.position.longitude, 0, 0);
        }
    }
}
