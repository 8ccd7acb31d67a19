/*
 * Only gestures toggle here, unlike Google Maps.
 */
package com.google.android.gms.maps;

import com.aldevex.maps.standin.PlainMapView;

/** Stand-in for Google Maps' UiSettings (see MapView). */
public final class UiSettings {

    private final PlainMapView view;

    UiSettings(PlainMapView view) {
        this.view = view;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        view.setGesturesEnabled(enabled);
    }
}
