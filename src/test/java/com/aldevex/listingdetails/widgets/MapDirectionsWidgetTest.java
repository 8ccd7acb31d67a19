/*
 * Exercises MapDirectionsWidget end to end under Robolectric: the geo intent of the directions
 * button, the map's background fetch of boundaries, and the nearby and street-view buttons, each
 * of which opens ListingDetailsMapActivity with its own layout. The smaller tests cover a widget
 * with no location, and HeaderWidget's labels and price-drop text. The await helper lets
 * background work finish while main-looper callbacks still run.
 */
package com.aldevex.listingdetails.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.aldevex.R;
import com.aldevex.activities.ListingDetailsMapActivity;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stub.StubBackend;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanoramaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MapDirectionsWidgetTest {

    /** Runs the main looper until the condition holds (AsyncTasks work on a real thread). */
    static void await (BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms so the worker thread can progress, then runs the main-looper
        // tasks where results are posted. 250 passes cap the wait at about five seconds before the
        // final assert fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void previewLoadsBoundariesAndOpensDirectionsAndMap () throws Exception {
        // The widget gets absolute URLs built from the stub's base, so pointApp is not needed
        // here.
        String base = StubBackend.start().url();
        HomeAnnotation annotation = new HomeAnnotation();
        annotation.setAddressLine("1 Main St, Springfield");
        annotation.setLocation(new Coordinate(40.5, -74.25));
        // The amenities and boundaries URLs both point at the stub under the same listing key.
        MapDirectionsWidget widget = new MapDirectionsWidget(ParcelRoundTripTest.json("{'title':'Location',"
                + "'amenities_url':'" + base + "/amenities/L1','boundaries_url':'" + base + "/boundaries/L1'}"), annotation);

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        View view = widget.createView(activity.getLayoutInflater());
        activity.setContentView(view);
        MapView mapView = view.findViewById(R.id.map_view);

        // The directions button needs no network, so its intent starts at once.
        view.findViewById(R.id.btn_directions).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The query is the address, with spaces as %20 and the comma as %2C, after the listing's
        // latitude and longitude.
        assertEquals("geo:40.5,-74.25?q=1%20Main%20St%2C%20Springfield", directions.getDataString());

        // the map calls back once ready: centred on the listing, its boundaries drawn
        await(() -> !widget.boundaries.isEmpty());
        assertEquals(40.5, mapView.getCenter().latitude, 1e-9);
        // A single line on the map means the fetched boundary was drawn as one outline.
        assertEquals(1, mapView.getLines().size());

        view.findViewById(R.id.btn_nearby).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListingDetailsMapActivity.class.getName(), map.getComponent().getClassName());
        // The boundaries travel in the intent as parcelables, and their point counts must match
        // the widget's own copy.
        ArrayList<CoordinateRegionPolygon> boundaries = map.getParcelableArrayListExtra("propertyBoundaries");
        assertEquals(widget.boundaries.get(0).size(), boundaries.get(0).size());
        // Nearby: the hybrid map with the listing, its boundaries and the amenities around it
        ListingDetailsMapActivity nearby = Robolectric.buildActivity(ListingDetailsMapActivity.class, map).setup().get();
        MapView full = (MapView) ((ViewGroup) nearby.findViewById(android.R.id.content)).getChildAt(0);
        // The markers depend on another background fetch, so their count is awaited instead of
        // checked at once.
        await(() -> full.getMarkers().size() == 4);
        assertEquals("Harbor Roasters", full.getMarkers().get(1).data);
        assertTrue(full.isSatellite());
        assertEquals(1, full.getLines().size());

        // Street View: the listing at street level above the plain map
        view.findViewById(R.id.btn_street_view).performClick();
        // The street-view intent gives a split layout, with the panorama first and the plain map
        // second.
        ListingDetailsMapActivity street = Robolectric.buildActivity(ListingDetailsMapActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ViewGroup split = (ViewGroup) ((ViewGroup) street.findViewById(android.R.id.content)).getChildAt(0);
        StreetViewPanoramaView panorama = (StreetViewPanoramaView) split.getChildAt(0);
        assertTrue(panorama.isStreetLevel());
        assertEquals(-74.25, panorama.getCenter().longitude, 1e-9);
        assertFalse(((MapView) split.getChildAt(1)).isSatellite());
    }

    @Test
    public void noLocationHidesDirections () {
        // An empty JSON and an annotation with no location hide the directions button, its
        // separator and the title.
        View view = WidgetViewsTest.show(new MapDirectionsWidget(ParcelRoundTripTest.json("{}"), new HomeAnnotation()));
        assertEquals(View.GONE, view.findViewById(R.id.btn_directions).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.directions_separator).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.widget_title).getVisibility());
    }

    @Test
    public void headerLabelsAndPriceDrop () {
        // The middle label has no value and is dropped, which leaves two.
        HeaderWidget header = new HeaderWidget(ParcelRoundTripTest.json("{'price_drop':'Reduced $10,000',"
                + "'labels':[{'value':'3','label':'Beds'},{'label':'no value'},{'value':'2','label':'Baths'}]}"), null);
        assertTrue(header.hasContent());
        // createView returns null for the header, here with a null inflater.
        assertNull(header.createView(null));
        assertEquals("Reduced $10,000", header.getPriceDrop());
        assertEquals(2, header.getLabels().size());
        // Each label is a pair of value and label.
        assertEquals("2 Baths", header.getLabels().get(1).first + " " + header.getLabels().get(1).second);
    }
}
