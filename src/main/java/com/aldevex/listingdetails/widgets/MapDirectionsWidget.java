/*
 * Map and directions section of the listing details. It keeps the listing annotation, amenities
 * and boundaries URLs, and boundary polygons, and restores them from a Parcel in write order.
 * createView starts a preview MapView whose MapReadyCallback centres it and may start a boundary
 * load; BoundaryLoadCallback later fills the boundaries field. It also wires the directions,
 * street view and nearby buttons. openMap launches ListingDetailsMapActivity with these values;
 * until a boundary load finishes, the boundaries list is empty.
 */
package com.aldevex.listingdetails.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;
import com.aldevex.R;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ListingUtils;

import java.util.ArrayList;

public class MapDirectionsWidget extends ListingDetailsWidget {

    String amenitiesUrl;
    String boundariesUrl;
    ArrayList<CoordinateRegionPolygon> boundaries;
    HomeAnnotation annotation;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MapDirectionsWidget>() {
        @Override
        public MapDirectionsWidget createFromParcel(Parcel source) {
            return new MapDirectionsWidget(source);
        }

        @Override
        public MapDirectionsWidget[] newArray(int size) {
            return new MapDirectionsWidget[size];
        }
    };

    /**
     * Read order matches writeToParcel: base fields, amenities URL, boundaries URL, annotation,
     * then the typed list of polygons.
     */
    protected MapDirectionsWidget(Parcel parcel) {
        super(parcel);
        amenitiesUrl = parcel.readString();
        boundariesUrl = parcel.readString();
        annotation = parcel.readParcelable(HomeAnnotation.class.getClassLoader());
        boundaries = new ArrayList<>();
        // readTypedList fills the freshly created list using the polygon CREATOR.
        parcel.readTypedList(boundaries, CoordinateRegionPolygon.CREATOR);
    }

    public MapDirectionsWidget(JsonObject jsonObject, HomeAnnotation annotation) {
        super(jsonObject, annotation);
        // parseJson already ran inside super() and set the annotation when JSON was present. This
        // assignment also covers a null jsonObject. The boundaries list is created here because
        // parseJson does not create it.
        this.annotation = annotation;
        this.boundaries = new ArrayList<>();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.view_detail_widget_map_directions, null, false);

        applyTitle(view.findViewById(R.id.widget_title));

        MapView map = view.findViewById(R.id.map_view);
        // The MapView needs onCreate and onResume before it renders; both are called here with no
        // saved state.
        map.onCreate(null);
        map.onResume();
        map.getMapAsync(new MapReadyCallback(this, map));

        View btnDirections = view.findViewById(R.id.btn_directions);

        // Without directions, both the button and its separator are hidden. MapReadyCallback uses
        // the same check to decide whether to centre the camera.
        if (annotation.hasDirections()) {
            btnDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dirIntent = ListingUtils.getDirectionsIntent(v.getContext(), annotation);
                    v.getContext().startActivity(dirIntent);
                    HsAnalytics.trackEvent("ldp", "open directions", "from ldp", null, null, annotation);
                }
            });
        } else {
            view.findViewById(R.id.directions_separator).setVisibility(View.GONE);
            btnDirections.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_street_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Street view opens with map type 1 and street view shown.
                openMap(v.getContext(), 1, false, true);
            }
        });

        view.findViewById(R.id.btn_nearby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby opens with the same map type as a map tap, but with default amenities
                // shown.
                openMap(v.getContext(), 4, true, false);
            }
        });

        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public WidgetType getWidgetType() {
        return WidgetType.MapDirections;
    }

    @Override
    public boolean hasContent() {
        // Always true, so this section is never treated as empty.
        return true;
    }

    @Override
    public void parseJson(JsonObject jsonObject, HomeAnnotation annotation) {
        // Either URL may be absent. MapReadyCallback skips the boundary load when boundariesUrl is
        // empty.
        amenitiesUrl = readJsonString(jsonObject, "amenities_url");
        boundariesUrl = readJsonString(jsonObject, "boundaries_url");
        this.annotation = annotation;
    }

    /**
     * Packs the annotation, amenities URL, map type, both flags and the current boundary list into
     * the intent, starts the map activity, and then tracks the event.
     */
    void openMap(Context context, int mapType, boolean amenitiesVisible,  boolean streetViewVisible) {
        Intent mapIntent = new Intent(context, ListingDetailsMapActivity.class);
        mapIntent.putExtra("com.aldevex.ANNOTATION", annotation);
        mapIntent.putExtra("amenitiesUrl", amenitiesUrl);
        mapIntent.putExtra("mapType", mapType);
        mapIntent.putExtra("showStreetView", streetViewVisible);
        mapIntent.putExtra("showDefaultAmenities", amenitiesVisible);
        mapIntent.putParcelableArrayListExtra("propertyBoundaries", boundaries);

        context.startActivity(mapIntent);

        // map type 1 is used by the street view button
        String label = mapType == 1 ? "street view" : "map view";

        HsAnalytics.trackEvent("ldp", label, null, null, null, annotation);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(amenitiesUrl);
        dest.writeString(boundariesUrl);
        dest.writeParcelable(annotation, flags);
        // Polygons are written last, matching the read order in the Parcel constructor.
        dest.writeTypedList(boundaries);
    }
}
