package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.aldevex.maps.standin.PlainMapView;

/**
 * Stand-in for Google Maps' MapView (play-services-maps draws only through Google Play services,
 * which is not here): the app's plain renderer, PlainMapView, with the lifecycle calls the app
 * makes. getMapAsync hands over the view's GoogleMap on the main thread.
 */
public class MapView extends PlainMapView {

    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * These lifecycle calls do nothing here, while Google Maps' MapView needs them forwarded to
     * load and show its map.
     */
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
