package com.aldevex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.aldevex.R;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * The full map of one listing: its marker and its boundaries. Started from the details map
 * preview with the extras "com.aldevex.ANNOTATION", "propertyBoundaries", "mapType",
 * "amenitiesUrl", "showStreetView" and "showDefaultAmenities" (the last three are not shown yet).
 */
public class ListingDetailsMapActivity extends AppCompatActivity {

    MapView mapView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final HomeAnnotation annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        final ArrayList<CoordinateRegionPolygon> boundaries = getIntent().getParcelableArrayListExtra("propertyBoundaries");

        mapView = new MapView(this);
        setContentView(mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(map -> showListing(map, annotation, boundaries));
    }

    void showListing (GoogleMap map, HomeAnnotation annotation, ArrayList<CoordinateRegionPolygon> boundaries) {
        if (annotation != null && annotation.getLocation() != null) {
            LatLng position = new LatLng(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(annotation.getAddressLine()));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
        }

        if (boundaries != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.details_map_boundary_width);
            for (CoordinateRegionPolygon boundary : boundaries)
                map.addPolyline(new PolylineOptions().addAll(boundary.getPoints()).width(width)
                        .color(ContextCompat.getColor(this, android.R.color.white)));
        }
    }

    @Override
    protected void onStart () {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume () {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause () {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop () {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        mapView.onDestroy();
        super.onDestroy();
    }
}
