/*
 * Abstract base fragment for a property map screen. It inflates the layout, wraps the subclass's
 * map view in a touch-watching frame, and turns the control buttons into EventBus events and
 * analytics calls. Map-engine work is left to subclasses through abstract members: placing
 * markers, drawing polygons, moving the camera and projecting screen points. Marker icons are
 * cached on two levels: base bitmaps in mDynamicMarkers under an integer key, and finished
 * StateListDrawables in a bounded map under a string key. Each added marker widens regionMinMax
 * for zoomToFitMarkers, and showBalloon uses offsetApplied so that a scroll it triggers is not
 * reported to the MapListener as a region change.
 */
package com.aldevex.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.aldevex.R
import com.aldevex.analytics.HsAnalytics
import com.aldevex.apis.MraSearchItem
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.maps.MapBalloonView
import com.aldevex.maps.MapMarker
import com.aldevex.maps.MapMarkerUtil
import com.aldevex.maps.PolygonDrawView
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.HomeOptions
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import config.AppConfig
import events.EventBus
import logging.Logger
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Implements PolygonDrawView.OnPolygonDrawnListener so that the draw overlay hands each finished
 * sketch back as screen points through onPolygonDrawn.
 */
abstract class MraMapFragment : BaseFragment<Parcelable>(), PolygonDrawView.OnPolygonDrawnListener {
    /**
     * Set in onAttach only when the host implements MapListener; otherwise it stays null, and
     * every dispatch below uses a safe call, so those events are dropped.
     */
    private var listener: MapListener? = null
    lateinit var mFragmentContainer: ViewGroup
    /**
     * Frame created in onCreateView around the subclass's map view; it stays null when the
     * fragment has no context at that moment.
     */
    private var mapView: TouchableMapView? = null
    private var polygonDrawView: PolygonDrawView? = null
    private var balloonView: MapBalloonView? = null
    private var headerContainer: ViewGroup? = null
    private var propertyCountView: TextView? = null
    private var config: AppConfig? = null
    private var typeface: Typeface? = null
    private var layoutId = 0
    /**
     * Fallback spans read from config in onCreate (default 0.03); zoomToFitMarkers uses them when
     * all markers share one latitude or longitude.
     */
    private var searchLatitudeSpan = 0.0
    private var searchLongitudeSpan = 0.0
    private var satelliteSelected = false
    /**
     * Becomes true on any ACTION_DOWN on the map frame and false again after a programmatic
     * moveToLocation; it is passed with every onRegionChanged call.
     */
    private var userInteracted = false
    /**
     * Set by showBalloon when it scrolls the map; dispatchRegionChange then skips exactly one
     * report and resets it.
     */
    private var offsetApplied = false
    /**
     * Only subclasses can change this flag, because the setter is protected.
     */
    var isMapReady = false
        protected set
    /**
     * Bounding box of markers added since the last reset; null means no markers are counted.
     * removeAnnotations and clearMarkerState set it back to null.
     */
    private var regionMinMax: CoordinateRegionMinMax? = null
    /**
     * Base marker bitmaps keyed by computeMarkerKey. Unlike markerCache, nothing in this class
     * limits or clears it.
     */
    private val mDynamicMarkers = SparseArray<Bitmap>()
    // Bounded cache of marker StateListDrawables, keyed by marker appearance
    private val markerCache = MaxSizeHashMap<String, StateListDrawable>(100)
    /**
     * Polygons in map coordinates: onPolygonDrawn appends, setPolygons replaces and clearPolygons
     * empties the list. Drawing them is done separately by redrawPolygons.
     */
    val polygons: MutableList<CoordinateRegionPolygon> = mutableListOf()
    // Activity-scoped SearchSuggestionsViewModel
    private val viewModel: SearchSuggestionsViewModel
        by viewModels(ownerProducer = { requireActivity() })
    /**
     * Marker whose balloon is on screen; showBalloon sets it last and hideMarkerInfoWindows clears
     * it.
     */
    private var selectedMarker: MapMarker<*>? = null
    private var markerScale = 1f

    private val mapContainerId: Int = R.id.map_fragment_container
    /**
     * Both the fragment container and the layout container resolve to the same map container ID.
     */
    private val containerId: Int = mapContainerId

    /** String resource ID for the screen title shown in the header bar. */
    private val searchTitleRes: Int = R.string.home_search

    private val logTag: String = TAG

    // === Abstract members — map implementations provide these ===
    abstract val currentRegion: CoordinateRegion?
    abstract val drawToolState: Int

    override fun getFragmentContainerId(): Int = mapContainerId
    override fun getLayoutContainerId(): Int = containerId
    override fun getTitleResId(): Int = searchTitleRes
    override fun isSearchEnabled(): Boolean = true
    override fun isToolbarVisible(): Boolean = true

    abstract fun setTitle(title: String)

    protected abstract fun createMapView(): View?

    protected abstract val mapContainer: View

    /**
     * Must return the marker's rectangle in the map container's pixel space; showBalloon compares
     * it against the container's width and height.
     */
    protected abstract fun computeMarkerBounds(markerData: MapMarker<*>): Rect

    /**
     * moveToLocation passes spans of 0.0 unless the caller gives them.
     */
    protected abstract fun animateToRegion(lat: Double, lng: Double, latSpan: Double, lngSpan: Double, animated: Boolean, immediate: Boolean)
    protected abstract fun resetMarkers()

    abstract fun createMarker(markerData: Any): MapMarker<*>?
    protected abstract fun pointToCoordinate(point: Point): Coordinate?
    abstract fun scrollMapAnimated(x: Int, y: Int, smooth: Boolean)
    protected abstract fun setSatelliteView(isSatellite: Boolean)
    /**
     * The Boolean result is passed straight back through addMarker and addPriceMarker.
     */
    protected abstract fun placeMarker(
        latitude: Double, longitude: Double, markerData: Any, icon: Drawable,
        isFavorite: Boolean
    ): Boolean
    /**
     * Called by removeAnnotations with the annotations to take off the map.
     */
    protected abstract fun updateAnnotations(annotations: List<HomeAnnotation>)
    abstract fun drawPolygon(polygon: CoordinateRegionPolygon, strokeWidth: Float, strokeColor: Int, fillColor: Int)
    /** Removes drawn polygons from the map. */
    protected abstract fun onPolygonsCleared()
    abstract fun drawPolygonList(polygons: List<CoordinateRegionPolygon>, strokeWidth: Float, strokeColor: Int, fillColor: Int, tag: String)
    /** Removes all markers from the map. */
    protected abstract fun onMarkersCleared()
    abstract fun setSelectedMarker(marker: MapMarker<*>?)
    abstract fun setMarkerVisibility(visible: Boolean)
    abstract fun showMyLocation(show: Boolean)
    abstract fun resetMapState()

    // Grows the bounding box of added markers to include the given point
    protected fun expandBounds(lat: Double, lng: Double) {
        // The first point creates a zero-size box, and later points only push out its edges.
        // Example: (40, -74) then (41, -75) gives latitude 40..41 and longitude -75..-74.
        if (regionMinMax == null) {
            regionMinMax = CoordinateRegionMinMax(lat, lng, lat, lng)
        } else {
            if (lat < regionMinMax!!.minLatitude) regionMinMax!!.minLatitude = lat
            if (lat > regionMinMax!!.maxLatitude) regionMinMax!!.maxLatitude = lat
            if (lng < regionMinMax!!.minLongitude) regionMinMax!!.minLongitude = lng
            if (lng > regionMinMax!!.maxLongitude) regionMinMax!!.maxLongitude = lng
        }
    }

    fun removeAnnotations(annotationsToRemove: List<HomeAnnotation>) {
        // The box is dropped, not recomputed from the remaining markers, so zoomToFitMarkers does
        // nothing until new markers are added.
        regionMinMax = null
        updateAnnotations(annotationsToRemove)
    }

    fun removeMarker(
        annotation: HomeAnnotation, text: String,
        markerColor: Int, isMiniPin: Boolean, previouslySelected: Boolean
    ) {
        // To hit the cached entry, text, colour and flags must match what addPriceMarker used when
        // building it; for clusters that is the cluster label.
        val markerKey = buildMarkerKey(markerColor, annotation, text, isMiniPin, previouslySelected)
        markerCache.remove(markerKey)
        val annotations: MutableList<HomeAnnotation> = ArrayList()
        annotations.add(annotation)
        removeAnnotations(annotations)
    }

    protected fun dispatchRegionChange(coordinateRegion: CoordinateRegion, zoom: Float) {
        // A region change caused by showBalloon's own scroll is swallowed once; the flag is
        // cleared either way, so the next change is reported again.
        if (!offsetApplied) listener?.onRegionChanged(coordinateRegion, zoom, userInteracted)
        offsetApplied = false
    }

    protected fun dispatchCenterChange(lat: Double, lng: Double) {
        listener?.onCenterChanged(lat, lng)
    }

    protected fun dispatchMarkerSelected(marker: MapMarker<*>) {
        listener?.onMarkerSelected(marker)
    }

    // === Lifecycle ===
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // If the host is not a MapListener, the cast failure is only logged at debug level and the
        // fragment keeps running without callbacks.
        try {
            listener = activity as MapListener
        } catch (e: ClassCastException) {
            Logger.d("Parent activity must implement MapListener interface")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Both onAttach overloads can run on the same attach; each assigns the same host, so
            // the result does not change.
            listener = context as MapListener
        } catch (e: ClassCastException) {
            Logger.d("Parent activity must implement MapListener interface")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = AppConfig.getInstance()
        // Without AppConfig the spans stay 0.0, and zoomToFitMarkers then has no non-zero fallback
        // for a single marker.
        if (config != null) {
            searchLatitudeSpan = config!!.getDouble("mraMapSearchLatitudeSpan", 0.03)
            searchLongitudeSpan = config!!.getDouble("mraMapSearchLongitudeSpan", 0.03)
        }
        layoutId = R.layout.fragment_property_map
        // The instance survives configuration changes, so polygons, caches and the bounding box
        // persist while the view is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)
        // If the layout root is not a ViewGroup, no view is returned and nothing below runs.
        mFragmentContainer = view as? ViewGroup ?: return null
        mapView = context?.let { TouchableMapView(it) }
        val customFont = config?.getString("mraCustomFont")
        // Loads the configured font from the assets fonts folder, or the default font when no name
        // is configured.
        typeface = if (!TextUtils.isEmpty(customFont)) {
            Typeface.createFromAsset(requireActivity().assets, "fonts/$customFont")
        } else {
            Typeface.createFromAsset(requireActivity().assets, "fonts/Montserrat-Regular.ttf")
        }
        val mapMainView = createMapView()
        if (mapMainView != null) {
            // Let the map view fill its frame
            val mapViewParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            mapViewParams.gravity = Gravity.START or Gravity.TOP
            mapView?.addView(mapMainView, mapViewParams)
        }
        val frameParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        frameParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        val mapContainerView: View? = mFragmentContainer.findViewById(R.id.map_container)
        val mapContainerGroup: ViewGroup? = mapContainerView as? ViewGroup
        // Index 0 puts the map frame beneath the container's other children, so buttons and the
        // balloon draw on top of it.
        mapContainerGroup?.addView(mapView, 0, frameParams)
        // The layout must contain map_balloon as a MapBalloonView, because createBalloonView casts
        // it without a check.
        balloonView = createBalloonView(mFragmentContainer)
        val headerContainerView: View? = mFragmentContainer.findViewById(R.id.header)
        headerContainer = headerContainerView as? ViewGroup
        val propertyCountViewRaw: View? = mFragmentContainer.findViewById(R.id.property_count)
        propertyCountView = propertyCountViewRaw as? TextView
        val polygonDrawRaw: View? = mFragmentContainer.findViewById(R.id.polygon_draw_view)
        polygonDrawView = polygonDrawRaw as? PolygonDrawView
        if (polygonDrawView != null) {
            polygonDrawView!!.setOnPolygonDrawnListener(this)
            // The draw overlay stays hidden until configurePolygonDraw shows it.
            polygonDrawView!!.visibility = View.GONE
        }
        // Has to run after mFragmentContainer is assigned, because it looks up every button inside
        // it; config from onCreate decides which buttons appear.
        restoreButtonStates(savedInstanceState)
        val infoBtn: View? = mFragmentContainer.findViewById(R.id.btn_info)
        if (infoBtn != null) {
            infoBtn.setOnLongClickListener { view: View -> onInfoLongClick(view) }
            infoBtn.setOnClickListener { view: View -> onInfoClick(view) }
        }
        return mFragmentContainer
    }

    override fun onDestroyView() {
        // Hides the balloon and notifies the listener before the children are detached from the
        // container.
        hideMarkerInfoWindows()
        mFragmentContainer.removeAllViews()
        super.onDestroyView()
    }

    /**
     * Stores the three button states under keys that restoreButtonStates reads back; the commute
     * state comes from CommuteTimeManager, not from the button.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("drawToolSelected", isDrawToolSelected)
        outState.putBoolean("satelliteSelected", satelliteSelected)
        outState.putBoolean("myLocationSelected", isMyLocationSelected)
        val commuteManager = CommuteTimeManager.getInstance()
        outState.putBoolean("commuteTimeSelected", commuteManager.isEnabled())
    }

    val isDrawToolSelected: Boolean
        get() {
            // Reads false when the view is not created yet or the layout has no draw-tool button.
            var selected = false
            if (view != null) {
                val viewById: View? = requireView().findViewById(R.id.btn_map_draw_tool)
                if (viewById != null && viewById.isSelected) selected = true
            }
            return selected
        }

    fun setDrawToolSelected(selected: Boolean) {
        val v = view
        // With no view, the lookup is skipped and setViewSelected ignores the null.
        setViewSelected(v?.findViewById(R.id.btn_map_draw_tool), selected)
    }

    private fun setViewSelected(view: View?, selected: Boolean) {
        view?.isSelected = selected
    }

    val isMyLocationSelected: Boolean
        get() {
            // Reads mFragmentContainer directly, so it is only valid after onCreateView.
            val viewById: View? = mFragmentContainer.findViewById(R.id.btn_my_location_tool)
            return viewById != null && viewById.isSelected
        }

    fun setMyLocationSelected(selected: Boolean) {
        val view: View? = mFragmentContainer.findViewById(R.id.btn_my_location_tool)
        // Goes through selectCurrentLocation, so the view model's search selection changes along
        // with the button.
        if (view != null) selectCurrentLocation(view, selected)
    }

    val selectedMarkerInfoWindow: MapMarker<*>?
        get() = selectedMarker

    fun hasSelectedMarker(): Boolean = selectedMarker != null

    fun setCommuteTimeSelected(selected: Boolean) {
        if (view != null) {
            val button = requireView().findViewById<View?>(R.id.btn_map_commute_time)
            button?.isSelected = selected
        }
    }

    /**
     * Key for the cached base marker bitmap. The text only takes part when it is drawn onto
     * the base bitmap itself.
     */
    protected fun computeMarkerKey(
        markerColor: Int,
        text: String,
        hasDynamicText: Boolean,
        isMiniPin: Boolean,
        previouslySelected: Boolean
    ): Int {
        // Example: markerColor C, showPrice false, not a mini pin, previouslySelected true gives C
        // + text.hashCode() + 1. With showPrice true the text is left out, giving C + 0 + 2,
        // because the price is drawn per marker on top of the shared base.
        var selectedPart = if (previouslySelected) 1 else 0
        val base: Int
        if (!hasDynamicText && !isMiniPin) {
            base = markerColor + text.hashCode()
        } else {
            base = markerColor + (if (isMiniPin) 1 else 0)
            selectedPart *= 2
        }
        return base + selectedPart
    }

    /** Builds the cache key of a marker's StateListDrawable. */
    protected fun buildMarkerKey(markerColor: Int, markerData: Any, text: String, isMiniPin: Boolean, previouslySelected: Boolean) : String
            = markerColor.toString() + "|" + text + "|" + (if (markerData is HomeAnnotation) markerData.listingId else "") + "|" + isMiniPin + "|" + previouslySelected

    protected fun createMarkerDrawable(
        annotation: HomeAnnotation,
        text: String,
        markerColor: Int,
        markerTextColor: Int,
        badgeColor: Int,
        isFavorite: Boolean,
        isSelected: Boolean,
        showPrice: Boolean,
        isCluster: Boolean,
        isMiniPin: Boolean,
        previouslySelected: Boolean
    ): BitmapDrawable {
        val res = resources

        // showPrice is passed as hasDynamicText: price text is drawn later, so price markers of
        // one colour share a base bitmap.
        val dynamicMarkerKey = computeMarkerKey(markerColor, text, showPrice, isMiniPin, previouslySelected)
        var bitmap: Bitmap
        val dynamicMarkerBitmap = mDynamicMarkers.get(dynamicMarkerKey)
        if (dynamicMarkerBitmap != null) {
            bitmap = dynamicMarkerBitmap
        } else {
            bitmap = MapMarkerUtil.getDynamicBrandedMarker(res, markerColor, isMiniPin, previouslySelected)
            // Without a price, the uppercased label is drawn into the base bitmap once and cached
            // with it, which is why the key includes the text.
            if (!showPrice) {
                val uppercaseText = text.uppercase(Locale.getDefault())
                bitmap = MapMarkerUtil.drawTextOntoMarker(bitmap, uppercaseText, markerTextColor, isSelected, typeface, false, res.displayMetrics.density)
            }
            mDynamicMarkers.put(dynamicMarkerKey, bitmap)
        }
        val density = res.displayMetrics.density
        val drawable: BitmapDrawable
        if (isCluster) {
            // The cluster count is drawn on each call; the result is not stored in
            // mDynamicMarkers.
            val textBitmap = MapMarkerUtil.drawClusterCountOntoMarker(bitmap, text, typeface, isMiniPin, density)
            drawable = BitmapDrawable(res, textBitmap)
        } else if (isMiniPin || !showPrice) {
            // Mini pins and price-less markers use the cached base bitmap as it is.
            drawable = BitmapDrawable(res, bitmap)
        } else {
            val priceBitmap = MapMarkerUtil.drawPriceOntoMarker(bitmap, text, markerTextColor, isSelected, typeface, density)
            var badgeBitmap: Bitmap? = null
            // At most one badge is drawn. Favorite wins; otherwise, for an active or coming-soon
            // listing, OpenHouse comes first, then New and PriceReduced, and those two only for
            // active listings.
            if (isFavorite) {
                badgeBitmap = MapMarkerUtil.addBadge(priceBitmap, MapMarkerUtil.Badge.Favorite, badgeColor, density)
            } else if (annotation.isActive || annotation.isComingSoon) {
                if (annotation.hasOpenHouse) {
                    badgeBitmap = MapMarkerUtil.addBadge(priceBitmap, MapMarkerUtil.Badge.OpenHouse, badgeColor, density)
                } else if (annotation.isNew && annotation.isActive) {
                    badgeBitmap = MapMarkerUtil.addBadge(priceBitmap, MapMarkerUtil.Badge.New, badgeColor, density)
                } else if (annotation.isPriceReduced && annotation.isActive) {
                    badgeBitmap = MapMarkerUtil.addBadge(priceBitmap, MapMarkerUtil.Badge.PriceReduced, badgeColor, density)
                }
            }
            val resultBitmap = if (badgeBitmap != null) {
                // The price bitmap is recycled only when a badge bitmap replaces it, so only the
                // final bitmap ends up in the drawable.
                priceBitmap.recycle()
                badgeBitmap
            } else {
                priceBitmap
            }
            drawable = BitmapDrawable(res, resultBitmap)
        }
        return drawable
    }

    override fun onPolygonDrawn(points: List<Point>) {
        // Points that pointToCoordinate cannot project are skipped, so a polygon can hold fewer
        // coordinates than points. It is stored and reported even when empty, but not drawn here.
        val polygon = CoordinateRegionPolygon(points.size)
        for (p in points) {
            val coord = pointToCoordinate(p)
            if (coord != null) {
                polygon.addCoordinate(coord)
            }
        }
        polygons.add(polygon)
        listener?.onPolygonAdded(polygon)
    }

    /**
     * Example: mapWidth 1080, balloon 400 wide. A marker centred at x 100 gives left max(-100, 0)
     * = 0; centred at 1000 it gives min(800, 680) = 680, keeping the balloon inside the map.
     */
    protected fun computeBalloonRect(balloonView: MapBalloonView, mapWidth: Int, mapHeight: Int, markerBounds: Rect): Rect {
        // Calculate the balloon's bounds and ensure it doesn't go off the map horizontally
        val determinedBounds = Rect()
        balloonView.measure(
            View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(mapHeight, View.MeasureSpec.AT_MOST)
        )
        val boxWidth = balloonView.measuredWidth
        val boxHeight = balloonView.measuredHeight
        determinedBounds.left = Math.min(Math.max(markerBounds.centerX() - boxWidth / 2, 0), mapWidth - boxWidth)
        determinedBounds.right = determinedBounds.left + boxWidth
        // markerBounds.bottom minus its height is its top, so the balloon's bottom edge meets the
        // marker's top edge.
        determinedBounds.top = markerBounds.bottom - markerBounds.height() - boxHeight
        determinedBounds.bottom = determinedBounds.top + boxHeight
        return determinedBounds
    }

    protected fun getListener() : MapListener? = listener

    protected fun setUserInteracted(userInteracted: Boolean) { this.userInteracted = userInteracted }

    fun setPolygons(polygons: List<CoordinateRegionPolygon>) {
        // clearPolygons also removes polygons already on the map; the new list is only stored, and
        // redrawPolygons draws it.
        clearPolygons()
        this.polygons.addAll(polygons)
    }

    /**
     * Selects or deselects the current location search based on the input and updates the button state
     *
     * @param locationButton Location button to update
     * @param select         Should item be selected
     */
    fun selectCurrentLocation(locationButton: View?, select: Boolean) {
        // With a null button nothing changes, including the view model selection.
        if (locationButton != null) {
            locationButton.setSelected(select)
            locationButton.setPressed(select)
            // Deselecting only clears the view model's selection when current location is the
            // selected item, so another chosen search stays selected.
            if (select) viewModel.selectSearchItem(MraSearchItem.fromType(HomeOptions.SearchItem.CURRENT_LOCATION), false)
            else if (viewModel.selectedSearchItem.value?.type == HomeOptions.SearchItem.CURRENT_LOCATION) viewModel.selectSearchItem(null, false)
        }
    }

    fun setSatelliteViewSelected(satelliteButton: View?, selected: Boolean) {
        // Stored in a field so onSaveInstanceState and onSatelliteClick can read it without the
        // button.
        satelliteSelected = selected
        if (satelliteButton != null) satelliteButton.setSelected(selected)
        setSatelliteView(selected)
    }

    /**
     * Restores map control button states from the saved instance state and sets their click listeners.
     */
    fun restoreButtonStates(savedInstanceState: Bundle?) {
        // Satellite / map type toggle
        val satelliteButton = mFragmentContainer.findViewById<View?>(R.id.btn_satellite_tool)
        if (satelliteButton != null) {
            // Each restored state is false when there is no saved bundle.
            setSatelliteViewSelected(satelliteButton, savedInstanceState != null && savedInstanceState.getBoolean("satelliteSelected"))
            satelliteButton.setOnClickListener { view: View -> onSatelliteClick(view) }
        }
        // Commute time (only show if provider is enabled)
        val commutePlugin = mFragmentContainer.findViewById<View?>(R.id.btn_map_commute_time)
        if (commutePlugin != null) {
            // The commute button appears when either commute provider is enabled in config.
            val commuteTimeProviderEnabled =
                (config != null && config!!.isEnabled("mraEnableCommuteTimeInrix")) ||
                    (config != null && config!!.isEnabled("mraEnableCommuteTimeWalkScore"))
            if (commuteTimeProviderEnabled) {
                commutePlugin.setSelected(savedInstanceState != null && savedInstanceState.getBoolean("commuteTimeSelected"))
                commutePlugin.setVisibility(View.VISIBLE)
                commutePlugin.setOnClickListener { view: View -> onCommuteClick(view) }
            } else {
                commutePlugin.setVisibility(View.GONE)
            }
        }
        // Spot plugin
        val spotPlugin = mFragmentContainer.findViewById<View?>(R.id.btn_map_spot)
        if (spotPlugin != null) {
            spotPlugin.setOnClickListener { view: View -> onSpotClick(view) }
        }
        // List toggle
        val listPlugin = mFragmentContainer.findViewById<View?>(R.id.btn_list)
        if (listPlugin != null) {
            listPlugin.setOnClickListener { view: View -> onListClick(view) }
        }
        // My location
        val locationButton = mFragmentContainer.findViewById<View?>(R.id.btn_my_location_tool)
        if (locationButton != null) {
            // setMyLocationSelected finds the same button again and, when true, selects the
            // current-location search in the view model.
            setMyLocationSelected(savedInstanceState != null && savedInstanceState.getBoolean("myLocationSelected"))
            locationButton.setOnClickListener { view: View -> onLocationClick(view) }
        }
        // Draw tool — only show when enabled in config
        val drawPlugin = mFragmentContainer.findViewById<View?>(R.id.btn_map_draw_tool)
        if (drawPlugin != null) {
            // The draw tool is hidden unless config enables it; when hidden, no click listener or
            // saved state is applied.
            if (config != null && config!!.isEnabled("mraEnableDrawingTool")) {
                setViewSelected(drawPlugin, savedInstanceState != null && savedInstanceState.getBoolean("drawToolSelected"))
                drawPlugin.setVisibility(View.VISIBLE)
                drawPlugin.setOnClickListener { view: View -> onDrawToolClick(view) }
            } else {
                drawPlugin.setVisibility(View.GONE)
            }
        }
    }

    private fun onSatelliteClick(view: View) {
        val wasSatellite = satelliteSelected
        // Toggles from the stored flag, not the button state; the analytics label names the mode
        // being switched to.
        setSatelliteViewSelected(view, !wasSatellite)
        EventBus.post(MapEvent(view, EventType.Satellite))
        HsAnalytics.trackEvent("map", "switch map views", if (wasSatellite) "to street" else "to satellite")
    }

    private fun onCommuteClick(view: View) {
        EventBus.post(MapEvent(view, EventType.CommuteTime))
    }

    private fun onSpotClick(view: View) {
        EventBus.post(MapEvent(view, EventType.Spot))
    }

    private fun onListClick(view: View) {
        EventBus.post(MapEvent(view, EventType.List))
    }

    private fun onLocationClick(view: View) {
        // Each tap flips the current selection, and analytics is sent in both directions.
        selectCurrentLocation(view, !view.isSelected)
        EventBus.post(MapEvent(view, EventType.MyLocation))
        HsAnalytics.trackEvent("search", "select current location", "from map location icon")
    }

    private fun onDrawToolClick(view: View) {
        setViewSelected(view, !view.isSelected)
        EventBus.post(MapEvent(view, EventType.DrawTool))
        // Analytics is sent only when the tool is switched on.
        if (view.isSelected) {
            HsAnalytics.trackEvent("draw tool", "open circle draw")
        }
    }

    private fun onInfoLongClick(view: View): Boolean {
        EventBus.post(MapEvent(view, EventType.Info, true))
        // Returning true consumes the long press, so the ordinary click handler does not also
        // fire.
        return true
    }

    private fun onInfoClick(view: View) {
        EventBus.post(MapEvent(view, EventType.Info))
        HsAnalytics.trackEvent("map", "open map legend")
    }

    fun moveToLocation(lat: Double, lng: Double, latSpan: Double = 0.0, lngSpan: Double = 0.0, animated: Boolean = false, immediate: Boolean = false) {
        // Resets the interaction flag so the region change that follows is reported as
        // programmatic; any open balloon is closed first.
        userInteracted = false
        hideMarkerInfoWindows()
        animateToRegion(lat, lng, latSpan, lngSpan, animated, immediate)
    }

    fun addPriceMarker(
        latitude: Double,
        longitude: Double,
        markerData: Any,
        text: String,
        markerColor: Int,
        markerTextColor: Int,
        badgeColor: Int,
        isFavorite: Boolean,
        showPrice: Boolean,
        isMiniPin: Boolean,
        previouslySelected: Boolean
    ) : Boolean {
        // Clusters show their count instead of the given text
        val annotation = markerData as HomeAnnotation
        // markerData must be a HomeAnnotation, or the cast throws. Label example: clusterCount 3
        // gives "3", 12 gives "5+", and 0 means no cluster, so the given text is used.
        val clusterCount = annotation.clusterCount
        val cluster = clusterCount > 0
        val clusterLabel = if (cluster) (if (clusterCount > 5) "5+" else clusterCount.toString()) else text

        // Use cached marker drawable if available
        val markerKey = buildMarkerKey(markerColor, markerData, clusterLabel, isMiniPin, previouslySelected)
        // On a cache miss two drawables are built: the normal one in the given colour and a
        // highlighted one in a fixed colour with previouslySelected false.
        val icon = markerCache.get(markerKey) ?: run {
            // Build once: normal + selected/focused/pressed states
            val iconDefault = createMarkerDrawable(annotation, clusterLabel, markerColor, markerTextColor, badgeColor, isFavorite, false, showPrice, cluster, isMiniPin, previouslySelected)
            val iconPressed = createMarkerDrawable(annotation, clusterLabel, -263173, markerTextColor, badgeColor, isFavorite, true, showPrice, cluster, isMiniPin, false)
            // A StateListDrawable uses the first matching state, so the empty state set must be
            // added last as the fallback.
            val states = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_selected), iconPressed)
                addState(intArrayOf(android.R.attr.state_focused), iconPressed)
                addState(intArrayOf(android.R.attr.state_pressed), iconPressed)
                addState(IntArray(0), iconDefault)
            }
            // A put beyond 100 entries evicts the oldest inserted drawable.
            markerCache[markerKey] = states
            states
        }

        // Goes through addMarker so the bounding box includes this marker.
        return addMarker(latitude, longitude, markerData, icon, isFavorite)
    }

    /**
     * Removes polygons from the map
     */
    fun clearPolygons() {
        polygons.clear()
        // Clears both the stored list and what the subclass has drawn.
        onPolygonsCleared()
    }

    fun scrollMap(x: Int, y: Int) {
        scrollMapAnimated(x, y, true)
    }

    fun addMarker(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean {
        // The box grows even when placeMarker then returns false.
        expandBounds(latitude, longitude)
        return placeMarker(latitude, longitude, markerData, icon, isFavorite)
    }

    fun moveToLocationAnimatedFull(lat: Double, lng: Double, latSpan: Double, lngSpan: Double) {
        // Differs from moveToLocationAnimated only by passing immediate = true.
        moveToLocation(lat, lng, latSpan, lngSpan, true, true)
    }

    fun moveToLocationAnimated(lat: Double, lng: Double, latSpan: Double, lngSpan: Double) {
        moveToLocation(lat, lng, latSpan, lngSpan, true, false)
    }

    fun clearMarkers() {
        // Only removes markers from the map; the drawable cache and bounding box stay, unlike with
        // clearMarkerState.
        onMarkersCleared()
    }

    /**
     * Clears cached marker drawables and all markers from the map.
     */
    fun clearMarkerState() {
        // Clear cached marker drawables
        markerCache.clear()
        // Reset the bounding box of added markers
        regionMinMax = null
        // Subclass-specific marker reset; the base bitmaps in mDynamicMarkers are kept.
        resetMarkers()
    }

    /** Draws all stored polygons on the map. */
    fun redrawPolygons() {
        val res = resources
        for (polygon in polygons) {
            // Draws each stored polygon with the stroke-width dimension and semi-transparent
            // colours; polygons already drawn are not removed first.
            drawPolygon(polygon, res.getDimension(R.dimen.map_polygon_stroke_width), strokeColor, fillColor)
        }
    }

    /**
     * Hides the info window balloon and clears the marker selection
     *
     * @param notifyListener Whether the map listener is told about it
     */
    fun hideMarkerInfoWindows(notifyListener: Boolean = true) {
        balloonView?.visibility = View.INVISIBLE
        // Clears the selection in the field and in the subclass, so showBalloon will not treat the
        // same marker as already shown.
        selectedMarker = null
        setSelectedMarker(null)
        // TouchableMapView passes false here and notifies the listener itself.
        if (notifyListener) listener?.onInfoWindowsHidden()
    }

    /**
     * Moves the map to fit all of the added markers (but not polygons)
     */
    fun zoomToFitMarkers() {
        if (regionMinMax != null) {
            // Read through safe calls into nullable locals, so the call below only happens when
            // every value is present.
            val centerLat = regionMinMax?.centerLatitude
            val centerLng = regionMinMax?.centerLongitude
            var latSpan = regionMinMax?.latitudeSpan
            var lngSpan = regionMinMax?.longitudeSpan
            // Example: a single marker has span 0; the configured 0.03 replaces it so the camera
            // is not asked to fit a zero-size region.
            if (latSpan == 0.0) latSpan = searchLatitudeSpan
            if (lngSpan == 0.0) lngSpan = searchLongitudeSpan
            if (centerLat != null && centerLng != null && latSpan != null && lngSpan != null) {
                moveToLocationAnimated(centerLat, centerLng, latSpan, lngSpan)
            }
        }
    }

    /**
     * Moves the map to fit all of the drawn polygons
     */
    fun zoomToFitPolygons() {
        // Builds one box over every vertex of every polygon; unlike zoomToFitMarkers there is no
        // fallback for a zero span.
        var bounds: CoordinateRegionMinMax? = null
        for (polygon in polygons) {
            val size = polygon.size()
            for (i in 0 until size) {
                val coordinate = polygon.getCoordinate(i)
                val lat = coordinate.latitude
                val lng = coordinate.longitude
                if (bounds == null) {
                    bounds = CoordinateRegionMinMax(lat, lng, lat, lng)
                } else {
                    if (lat < bounds.minLatitude) bounds.minLatitude = lat
                    if (lat > bounds.maxLatitude) bounds.maxLatitude = lat
                    if (lng < bounds.minLongitude) bounds.minLongitude = lng
                    if (lng > bounds.maxLongitude) bounds.maxLongitude = lng
                }
            }
        }
        // With no polygons, or only empty ones, the map does not move.
        if (bounds != null) {
            moveToLocationAnimated(bounds.centerLatitude, bounds.centerLongitude, bounds.latitudeSpan, bounds.longitudeSpan)
        }
    }

    fun hidePolygonDrawView() {
        if (polygonDrawView != null) {
            // Clears the sketch before hiding so it does not reappear when the overlay is shown
            // again.
            polygonDrawView!!.clear()
            polygonDrawView!!.visibility = View.GONE
        }
    }

    /**
     * Shows the polygon draw view and configures it
     */
    fun configurePolygonDraw(allowMultiplePolygons: Boolean, drawStrokeColor: Int, polygonStrokeColor: Int, polygonFillColor: Int) {
        if (polygonDrawView != null) {
            // Makes the overlay visible and passes it the sketch and finished-polygon colours.
            polygonDrawView?.visibility = View.VISIBLE
            polygonDrawView?.setAllowMultiplePolygons(allowMultiplePolygons)
            polygonDrawView?.setDrawStrokeColor(drawStrokeColor)
            polygonDrawView?.setPolygonStrokeColor(polygonStrokeColor)
            polygonDrawView?.setPolygonFillColor(polygonFillColor)
        }
    }

    private val drawColor: Int
        get() {
            val color = ContextCompat.getColor(requireActivity(), R.color.map_polygon_draw_color)
            // Keeps the resource colour's RGB but sets alpha to 200 of 255; fillColor uses 50 so
            // map tiles show through the polygon.
            return Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))
        }

    private val fillColor: Int
        get() {
            val color = ContextCompat.getColor(requireActivity(), R.color.map_polygon_fill_color)
            return Color.argb(50, Color.red(color), Color.green(color), Color.blue(color))
        }

    private val strokeColor: Int
        get() {
            val color = ContextCompat.getColor(requireActivity(), R.color.map_polygon_stroke_color)
            return Color.argb(200, Color.red(color), Color.green(color), Color.blue(color))
        }

    protected fun createBalloonView(fragmentView: View): MapBalloonView {
        val viewById = fragmentView.findViewById<View?>(R.id.map_balloon)
        // Fails with a cast error if the view is missing or is another type; taps on the balloon
        // go to onBalloonClick.
        val balloon = viewById as MapBalloonView
        balloon.setClickable(true)
        balloon.setOnClickListener { view: View -> this.onBalloonClick(view) }
        return balloon
    }

    private fun onBalloonClick(view: View) {
        val mapListener = listener
        if (mapListener != null) {
            // Ignored when no marker is selected.
            selectedMarker?.let { mapListener.onMarkerBalloonClick(it) }
        }
    }

    /**
     * Shows a balloon ({@link MapBalloonView}) on the map with the given custom balloon view.
     * Scrolls the map so the the marker is visible on the map if necessary.
     *
     * @param marker      The marker to center and show the balloon at
     * @param content     The custom balloon view to show
     */
    fun showBalloon(marker: MapMarker<*>?, content: View?) {
        // Needs a balloon, a marker, content and an attached fragment; resources are read further
        // down.
        if (this.balloonView != null && marker != null && content != null && activity != null && isAdded) {
            // Skips relayout and scrolling when the same marker's balloon already shows the same
            // content.
            if (selectedMarker === marker && balloonView?.visibility == View.VISIBLE && balloonView?.contentView === content) {
                // Balloon for this marker is already shown
                return
            }
            balloonView?.setContentView(content)
            val mapContainer = this.mapContainer
            val mapWidth = mapContainer.width
            val mapHeight = mapContainer.height

            // Scroll the map if the marker lies outside of it
            val markerBounds: Rect = computeMarkerBounds(marker)
            // Example: mapWidth 1080 and marker right edge 1150 give 70, so the map scrolls 70 px
            // and the bounds move left by 70 to match the new screen position.
            val horizontalOffset = if (markerBounds.left < 0) markerBounds.left else if (markerBounds.right >= mapWidth) markerBounds.right - mapWidth else 0
            val verticalOffset = if (markerBounds.top < 0) markerBounds.top else if (markerBounds.bottom >= mapHeight) markerBounds.bottom - mapHeight else 0

            if (horizontalOffset != 0 || verticalOffset != 0) {
                scrollMap(horizontalOffset, verticalOffset)
                markerBounds.offset(-horizontalOffset, -verticalOffset)
                // Keeps the camera move from this scroll out of the listener's region reports.
                offsetApplied = true
            }
            balloonView?.let { view ->
                val bounds: Rect = computeBalloonRect(view, mapWidth, mapHeight, markerBounds)
                val sideMarginPx = resources.getDimension(R.dimen.balloon_side_margin).toInt()
                val statusBarPx  = resources.getDimension(R.dimen.map_status_bar_height).toInt()
                // Flip the balloon below the marker if it extends above the map and fits below
                if (bounds.top < statusBarPx && markerBounds.bottom + view.measuredHeight < mapHeight) {
                    bounds.offsetTo(bounds.left, markerBounds.bottom)
                    // The pointer offset is the marker's centre measured from the balloon's left
                    // edge, minus the side margin.
                    view.setPointerPosition(MapBalloonView.PointerPosition.TOP, markerBounds.centerX() - sideMarginPx - bounds.left)
                } else {
                    view.setPointerPosition(MapBalloonView.PointerPosition.BOTTOM, markerBounds.centerX() - sideMarginPx - bounds.left)
                    // Move the camera if the balloon extends off the top of the map
                    if (bounds.top < 0) {
                        // Scrolls down by the overflow so the balloon's top lands at 0.
                        scrollMap(0, bounds.top)
                        bounds.offsetTo(bounds.left, 0)
                        offsetApplied = true
                    }
                }
                // Only call setMargins when the position changed
                val lp = view.layoutParams as ViewGroup.MarginLayoutParams
                // Margins are only reset when the position changed, which avoids needless layout
                // passes.
                if (lp.leftMargin != bounds.left || lp.topMargin != bounds.top) {
                    lp.setMargins(bounds.left, bounds.top, 0, 0)
                    view.layoutParams = lp
                }
                view.visibility = View.VISIBLE
                // The marker is recorded only once the balloon is positioned and visible.
                selectedMarker = marker
            }
        }
    }

    fun enableDrawTool() {
        // Allows several polygons and uses the resource-based sketch, stroke and fill colours.
        configurePolygonDraw(true, drawColor, strokeColor, fillColor)
    }

    /**
     * Types carried by MapEvent on the EventBus; this class posts every type except Map.
     */
    enum class EventType {
        CommuteTime,
        Spot,
        DrawTool,
        Info,
        MyLocation,
        Satellite,
        List,
        Map
    }

    class MapEvent @JvmOverloads constructor(
        val view: View?,
        val type: EventType,
        val isLongPress: Boolean = false
    )

    /**
     * The host activity implements this and receives it in onAttach; this class never calls
     * onMapFragmentReady.
     */
    interface MapListener {
        fun onMarkerBalloonClick(marker: MapMarker<*>)

        fun onMapFragmentReady(fragment: MraMapFragment)

        fun onPolygonAdded(polygon: CoordinateRegionPolygon)

        fun onMarkerSelected(marker: MapMarker<*>)

        fun onInfoWindowsHidden()

        fun onRegionChanged(region: CoordinateRegion, zoom: Float, userInteracted: Boolean)

        fun onCenterChanged(latitude: Double, longitude: Double)
    }

    // Frame around the map view that hides the balloon when the map is touched
    inner class TouchableMapView(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // Acts only on the first touch of a gesture: it hides the balloon without notifying,
            // marks user interaction, then notifies the listener once itself.
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideMarkerInfoWindows(false)
                setUserInteracted(true)
                if (getListener() != null) {
                    getListener()?.onInfoWindowsHidden()
                }
            }
            // Always passes the event on, so the map still gets the full gesture.
            return super.dispatchTouchEvent(event)
        }
    }

    // Drops the oldest entry once more than maxSize entries are stored
    inner class MaxSizeHashMap<K, V>(private val maxSize: Int) : LinkedHashMap<K, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>): Boolean {
            // LinkedHashMap calls this after each put. Its default insertion order means reads do
            // not refresh entries, so the 101st distinct key evicts the earliest inserted one.
            return size > maxSize
        }
    }

    companion object {
        /**
         * The class's simple name; logTag copies it for each instance.
         */
        val TAG: String = MraMapFragment::class.java.simpleName
    }
}
