/*
 * Tests PropertyMapActivity's map screen through a subclass that records region callbacks, and
 * through the PlainMapView inside the map container, from which markers, camera, polygons and
 * layers are read back. The tests cover price markers and their tap balloon, the control buttons
 * and the events they post, the polygon draw tool, and zoom-to-fit. Native graphics mode lets the
 * marker bitmap be read pixel by pixel. The touch helper replays gestures, then idles the main
 * looper so posted work finishes before the assertions.
 */
package com.aldevex.maps

import android.graphics.*
import android.graphics.drawable.*
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.aldevex.R
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.fragments.MraMapFragment
import com.aldevex.maps.standin.PlainMapView
import com.aldevex.search.*
import com.aldevex.viewmodel.*
import config.AppConfig
import events.EventBus
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PropertyMapActivityTest {
    /**
     * Keeps every reported region with its userInteracted flag; mapFragment is forced non-null so
     * a missing map fails at once.
     */
    class RecordingActivity : PropertyMapActivity() {
        val regions = ArrayList<Pair<CoordinateRegion, Boolean>>()
        val fragment get() = mapFragment!!
        override fun onRegionChanged(region: CoordinateRegion, zoom: Float, userInteracted: Boolean) {
            regions.add(region to userInteracted)
        }
    }

    /**
     * Registered on EventBus during one test to record map event types in the order they are
     * posted.
     */
    class MapEvents {
        val types = ArrayList<String>()
        fun onEvent(event: MraMapFragment.MapEvent) {
            // Long presses are tagged, so a click and a long click on the same button give
            // different entries.
            types.add(event.type.name + if (event.isLongPress) "(long)" else "")
        }
    }

    private lateinit var activity: RecordingActivity
    private lateinit var map: PlainMapView

    @Before
    fun setUp() {
        // Set before the activity is built so the commute-time feature is on when the screen is
        // created.
        AppConfig.getInstance().put("mraEnableCommuteTimeInrix", "true")
        activity = Robolectric.buildActivity(RecordingActivity::class.java).setup().get()
        // Idling lets the map fragment finish attaching its view before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val container = activity.findViewById<ViewGroup>(R.id.map_container)
        // The map view is the first child of the container's first child; every test relies on
        // that layout.
        map = (container.getChildAt(0) as ViewGroup).getChildAt(0) as PlainMapView
    }

    /**
     * All events share one down time and are 10 ms apart, so a two-point call at one spot is a
     * quick tap.
     */
    private fun touch(view: View, vararg points: Point) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, p.x.toFloat(), p.y.toFloat(), 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun priceMarkerWithBadgeBalloonOnTapAndRegionChanges() {
        val fragment = activity.fragment
        // Moving the camera from code reports a region with userInteracted false.
        fragment.moveToLocation(43.07, -70.76, 0.02, 0.02)
        val (region, userInteracted) = activity.regions.last()
        assertEquals(43.07, (region as CoordinateRegionMinMax).centerLatitude, 1e-9)
        assertEquals(false, userInteracted)

        val home = HomeAnnotation().apply {
            listingId = "L1001"; isActive = true; hasOpenHouse = true; priceLabel = "$450K"; addressLine = "12 Harbor St"
        }
        assertTrue(fragment.addPriceMarker(43.07, -70.76, home, "$450K", Color.BLUE, Color.WHITE, Color.RED, false, true, false, false))
        val marker = map.markers.single()
        val icon = (marker.icon as StateListDrawable).current as BitmapDrawable
        // The badge pixel is sampled one radius in from the top-right corner, scaled by density;
        // at density 2 that is 14 px.
        val radius = (7 * activity.resources.displayMetrics.density).toInt()
        // The third colour argument, red, is what shows at the badge corner.
        assertEquals(Color.RED, icon.bitmap.getPixel(icon.bitmap.width - radius, radius))

        val bounds = map.getMarkerBounds(marker)
        // A tap dispatched to the map's parent at the marker centre; the balloon then shows price
        // and address on two lines.
        touch(map.parent as View, Point(bounds.centerX(), bounds.centerY()), Point(bounds.centerX(), bounds.centerY()))
        val balloon = activity.findViewById<MapBalloonView>(R.id.map_balloon)
        assertEquals(View.VISIBLE, balloon.visibility)
        assertEquals("$450K\n12 Harbor St", (balloon.contentView as TextView).text.toString())

        balloon.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.aldevex.activities.ListingDetailsActivity", opened.component!!.className)
        // The whole annotation travels as a parcelable extra under this key.
        assertEquals("L1001", opened.getParcelableExtra<HomeAnnotation>("com.aldevex.ANNOTATION")!!.listingId)
    }

    @Test
    fun controlButtonsPostTheirEventsAndTheDrawToolAddsAPolygon() {
        val events = MapEvents()
        EventBus.register(events)
        try {
            // Clicked in a fixed order so the recorded events can be compared as one list.
            for (id in listOf(R.id.btn_satellite_tool, R.id.btn_map_spot, R.id.btn_list, R.id.btn_my_location_tool, R.id.btn_map_commute_time, R.id.btn_info)) {
                activity.findViewById<View>(id).performClick()
            }
            activity.findViewById<View>(R.id.btn_info).performLongClick()
            activity.findViewById<View>(R.id.btn_map_draw_tool).performClick()
        } finally {
            // Unregistering in finally keeps a failed click from leaving the recorder on the
            // shared bus for later tests.
            EventBus.unregister(events)
        }
        // One event per click, with the long click tagged and the draw tool last.
        assertEquals(listOf("Satellite", "Spot", "List", "MyLocation", "CommuteTime", "Info", "Info(long)", "DrawTool"), events.types)
        assertTrue(map.isSatellite)
        assertTrue(map.isMyLocationEnabled)
        assertTrue(CommuteTimeManager.getInstance().isEnabled && activity.findViewById<View>(R.id.btn_map_commute_time).isSelected)
        val suggestions = ViewModelProvider(activity)[SearchSuggestionsViewModel::class.java]
        // Tapping my-location also selects the current-location search item.
        assertEquals(HomeOptions.SearchItem.CURRENT_LOCATION, suggestions.selectedSearchItem.value!!.type)

        val drawView = activity.findViewById<PolygonDrawView>(R.id.polygon_draw_view)
        assertEquals(View.VISIBLE, drawView.visibility)
        // Four screen points, sent as DOWN, two MOVEs and UP, trace a square that becomes the
        // search polygon.
        touch(drawView, Point(50, 50), Point(150, 50), Point(150, 150), Point(50, 150))
        val polygon = suggestions.searchCriteria.value!!.mapPolygonRegions!!.single() as CoordinateRegionPolygon
        assertEquals(4, polygon.size())
        val corner = map.fromScreenLocation(Point(150, 150))
        // Vertex 2 is the third touch point, so converting (150,150) through the map's projection
        // has to give the same latitude.
        assertEquals(corner.latitude, polygon.getCoordinate(2).latitude, 1e-9)
        assertEquals(1, map.polygons.size)
        // Finishing a shape hides the draw view, so the tool has to be pressed again for each
        // outline.
        assertEquals(View.GONE, drawView.visibility)
        // a second outline: two shapes, each drawn once
        activity.findViewById<View>(R.id.btn_map_draw_tool).performClick()
        touch(drawView, Point(60, 200), Point(160, 200), Point(160, 300), Point(60, 300))
        // Each completed outline adds one polygon overlay to the map.
        assertEquals(2, map.polygons.size)
    }

    @Test
    fun zoomToFitOneMarkerUsesTheSearchSpan() {
        val fragment = activity.fragment
        fragment.addPriceMarker(43.0, -70.0, HomeAnnotation(), "$1M", Color.BLUE, Color.WHITE, Color.RED, false, false, true, false)
        // With one marker there is no spread to fit, so the map centres on that marker.
        fragment.zoomToFitMarkers()
        assertEquals(43.0, map.center.latitude, 1e-9)
        // A lone marker gives no extent, so the span comes from the search setting; it is asserted
        // as 0.03.
        assertEquals(0.03, map.latitudeSpan, 1e-9)
    }
}
