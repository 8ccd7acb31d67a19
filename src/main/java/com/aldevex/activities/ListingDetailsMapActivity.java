/*
 * onCreate reads the listing and its boundaries from the intent and builds a MapView, either alone
 * or under a street view panorama that shares the height. Once the map is ready, showListing sets
 * the map type, starts the amenities load, marks and centres the listing, and draws the
 * boundaries. MapView and StreetViewPanoramaView each need every activity lifecycle call passed
 * on, which the lifecycle overrides do; the panorama gets them only when it was made. Amenities
 * are fetched on a background thread, and their markers are added back on the UI thread.
 */
package com.aldevex.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.aldevex.R;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.models.AmenityData;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * The full map of one listing: its marker and its boundaries, in the map type asked for. Started
 * from the details map preview with the extras "com.aldevex.ANNOTATION", "propertyBoundaries",
 * "mapType", "amenitiesUrl", "showStreetView" (a street view of the listing above the map) and
 * "showDefaultAmenities" (the amenities at amenitiesUrl marked on the map).
 */
public class ListingDetailsMapActivity extends AppCompatActivity {

    MapView mapView;
    StreetViewPanoramaView panoramaView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final HomeAnnotation annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        final ArrayList<CoordinateRegionPolygon> boundaries = getIntent().getParcelableArrayListExtra("propertyBoundaries");

        mapView = new MapView(this);
        // The panorama needs the listing's location, so without one the flag is ignored and only
        // the map shows.
        if (getIntent().getBooleanExtra("showStreetView", false) && annotation != null && annotation.getLocation() != null) {
            LatLng position = new LatLng(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());
            panoramaView = new StreetViewPanoramaView(this, new StreetViewPanoramaOptions().position(position));
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Both views have zero height and weight 1, so each gets half of the screen.
            layout.addView(panoramaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(layout);
            // The panorama is created only in this branch, which is why every later lifecycle call
            // first checks it for null.
            panoramaView.onCreate(savedInstanceState);
        } else {
            setContentView(mapView);
        }
        // The MapView must get onCreate before getMapAsync or any other lifecycle call.
        mapView.onCreate(savedInstanceState);
        // The map callback runs on the main thread once the map is ready, using the annotation and
        // boundaries captured here.
        mapView.getMapAsync(map -> showListing(map, annotation, boundaries));
    }

    void showListing (GoogleMap map, HomeAnnotation annotation, ArrayList<CoordinateRegionPolygon> boundaries) {
        // A missing extra defaults to 1, which is GoogleMap.MAP_TYPE_NORMAL.
        map.setMapType(getIntent().getIntExtra("mapType", 1));
        String amenitiesUrl = getIntent().getStringExtra("amenitiesUrl");
        if (getIntent().getBooleanExtra("showDefaultAmenities", false) && !TextUtils.isEmpty(amenitiesUrl)) {
            // Amenities start loading before the listing marker is placed, and their markers are
            // added whenever the load ends.
            showAmenities(map, amenitiesUrl);
        }

        if (annotation != null && annotation.getLocation() != null) {
            LatLng position = new LatLng(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(annotation.getAddressLine()));
            // Centres on the listing at zoom 17 at once, without animation.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
        }

        if (boundaries != null) {
            // All boundaries share one width, read from resources in pixels. Each polygon is drawn
            // as a white polyline through its points in order, which closes only if the last point
            // repeats the first.
            int width = getResources().getDimensionPixelSize(R.dimen.details_map_boundary_width);
            for (CoordinateRegionPolygon boundary : boundaries)
                map.addPolyline(new PolylineOptions().addAll(boundary.getPoints()).width(width)
                        .color(ContextCompat.getColor(this, android.R.color.white)));
        }
    }

    /**
     * Loads the amenities ({"category": [{"name", "lat", "lon"}]}) off the main thread and marks
     * each on the map.
     */
    void showAmenities (GoogleMap map, String url) {
        // The download and parsing run off the main thread, which Android requires for network
        // access.
        Executors.newSingleThreadExecutor().execute(() -> {
            ArrayList<AmenityData> amenities = new ArrayList<>();
            try {
                // Each top-level key is a category whose value is an array of amenity objects. A
                // value that is not an array throws, and that ends the whole parse.
                JsonObject categories = JsonParser.parseString(HttpUtils.readStream(BaseHttpService.getInstance().openStream(url))).getAsJsonObject();
                for (String category : categories.keySet())
                    for (JsonElement amenity : categories.getAsJsonArray(category))
                        amenities.add(new AmenityData(amenity.getAsJsonObject(), category));
            } catch (Exception e) {
                // Any failure, in the network or the JSON, is only logged. The list keeps what it
                // read before the error, so those amenities are still marked.
                Logger.e(e, "amenities not loaded from " + url);
            }
            // Markers must be added on the UI thread; an empty list adds none.
            runOnUiThread(() -> {
                for (AmenityData amenity : amenities)
                    map.addMarker(new MarkerOptions().position(new LatLng(amenity.getLatitude(), amenity.getLongitude())).title(amenity.getName()));
            });
        });
    }

    @Override
    protected void onStart () {
        super.onStart();
        mapView.onStart();
        if (panoramaView != null) panoramaView.onStart();
    }

    @Override
    protected void onResume () {
        super.onResume();
        mapView.onResume();
        if (panoramaView != null) panoramaView.onResume();
    }

    @Override
    protected void onPause () {
        // Going down, each view is told before the activity's own super call; going up, it is told
        // after.
        if (panoramaView != null) panoramaView.onPause();
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop () {
        mapView.onStop();
        if (panoramaView != null) panoramaView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        if (panoramaView != null) panoramaView.onDestroy();
        mapView.onDestroy();
        super.onDestroy();
    }
}
