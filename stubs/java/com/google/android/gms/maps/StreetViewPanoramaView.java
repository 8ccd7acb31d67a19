package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;

import com.aldevex.maps.standin.PlainMapView;

/**
 * Stand-in for Google Maps' StreetViewPanoramaView (see MapView): the plain renderer at street
 * level, centred on the options' position, with the lifecycle calls the app makes.
 */
public class StreetViewPanoramaView extends PlainMapView {

    public StreetViewPanoramaView(Context context, StreetViewPanoramaOptions options) {
        super(context);
        setStreetLevel(true);
        if (options.position != null) {
            moveCamera(options.position.latitude, options.position.longitude, 0, 0);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
