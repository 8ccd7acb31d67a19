/*
 * Connects MraMapFragment's abstract map calls to PlainMapView. createMapView builds the view,
 * stores it in map and forwards camera changes and marker clicks as dispatches. onViewCreated
 * marks the map ready and tells the listener. onDestroyView undoes both. Every other call goes
 * through map and does nothing while it is null, except mapContainer and computeMarkerBounds,
 * which need the view.
 */
package com.aldevex.fragments

import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import com.aldevex.maps.MapMarker
import com.aldevex.maps.standin.PlainMapView
import com.aldevex.search.Coordinate
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionMinMax
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.google.android.gms.maps.model.LatLng

/**
 * The property map screen over the app's plain map view (the map renderer cannot draw here): the
 * view keeps the camera, markers and polygons, and this class maps MraMapFragment's calls onto it.
 */
class PropertyMapFragment : MraMapFragment() {
    /**
     * Set in createMapView and cleared in onDestroyView; null outside the view's lifetime.
     */
    private var map: PlainMapView? = null

    /**
     * Built from the center and half of each span. For example, a center of 40.0, -75.0 with spans
     * 0.2 and 0.4 gives 39.9, -75.2 to 40.1, -74.8.
     */
    override val currentRegion: CoordinateRegion?
        get() = map?.let {
            val center = it.center
            CoordinateRegionMinMax(
                center.latitude - it.latitudeSpan / 2, center.longitude - it.longitudeSpan / 2,
                center.latitude + it.latitudeSpan / 2, center.longitude + it.longitudeSpan / 2
            )
        }

    /** 1 while the draw tool is on, else 0. */
    override val drawToolState: Int
        get() = if (isDrawToolSelected) 1 else 0

    /**
     * Valid only between createMapView and onDestroyView.
     */
    override val mapContainer: View
        get() = map!!

    override fun setTitle(title: String) {
        activity?.title = title
    }

    override fun createMapView(): View? {
        val plainMap = PlainMapView(requireContext())
        // Each camera move reports the region with the zoom, and then the center.
        plainMap.setOnCameraChangeListener { view ->
            currentRegion?.let { dispatchRegionChange(it, view.zoom) }
            dispatchCenterChange(view.center.latitude, view.center.longitude)
        }
        // The clicked marker is wrapped with its data, as createMarker does.
        plainMap.setOnMarkerClickListener { marker -> dispatchMarkerSelected(MapMarker(marker, marker.data)) }
        map = plainMap
        return plainMap
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ready only once the view exists, and the listener is told after that.
        isMapReady = true
        getListener()?.onMapFragmentReady(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Not ready any more, and map is null so that later calls do nothing.
        isMapReady = false
        map = null
    }

    override fun computeMarkerBounds(markerData: MapMarker<*>): Rect {
        // The marker must have come from this PlainMapView, as createMarker and placeMarker give.
        val marker = markerData.marker as PlainMapView.Marker
        return map!!.getMarkerBounds(marker)
    }

    override fun animateToRegion(lat: Double, lng: Double, latSpan: Double, lngSpan: Double, animated: Boolean, immediate: Boolean) {
        // The camera jumps to the center and spans.
        map?.moveCamera(lat, lng, latSpan, lngSpan)
    }

    override fun resetMarkers() {
        map?.clearMarkers()
    }

    /** The marker placed for this item, or null when it has none. */
    override fun createMarker(markerData: Any): MapMarker<*>? =
        map?.markers?.lastOrNull { it.data == markerData }?.let { MapMarker(it, markerData) }

    override fun pointToCoordinate(point: Point): Coordinate? =
        map?.fromScreenLocation(point)?.let { Coordinate(it.latitude, it.longitude) }

    override fun scrollMapAnimated(x: Int, y: Int, smooth: Boolean) {
        map?.scrollMapBy(x, y)
    }

    override fun setSatelliteView(isSatellite: Boolean) {
        map?.isSatellite = isSatellite
    }

    override fun placeMarker(latitude: Double, longitude: Double, markerData: Any, icon: Drawable, isFavorite: Boolean): Boolean {
        // Returns false when there is no map view to place the marker on.
        val plainMap = map ?: return false
        // Favourites are drawn over the other markers.
        plainMap.addMarker(LatLng(latitude, longitude), icon, markerData, if (isFavorite) 1 else 0)
        return true
    }

    /** Takes the markers of these listings off the map. */
    override fun updateAnnotations(annotations: List<HomeAnnotation>) {
        val plainMap = map ?: return
        // Markers match when their data equals one of the listings.
        plainMap.markers.filter { it.data in annotations }.forEach { plainMap.removeMarker(it) }
    }

    override fun drawPolygon(polygon: CoordinateRegionPolygon, strokeWidth: Float, strokeColor: Int, fillColor: Int) {
        map?.addPolygon(polygon.getPoints(), strokeWidth, strokeColor, fillColor, null)
    }

    override fun onPolygonsCleared() {
        map?.clearPolygons()
    }

    override fun drawPolygonList(polygons: List<CoordinateRegionPolygon>, strokeWidth: Float, strokeColor: Int, fillColor: Int, tag: String) {
        // Each polygon in the list gets the same style and tag.
        polygons.forEach { map?.addPolygon(it.getPoints(), strokeWidth, strokeColor, fillColor, tag) }
    }

    override fun onMarkersCleared() {
        map?.clearMarkers()
    }

    override fun setSelectedMarker(marker: MapMarker<*>?) {
        // Anything that is not a PlainMapView.Marker, null included, clears the selection.
        map?.selectedMarker = marker?.marker as? PlainMapView.Marker
    }

    override fun setMarkerVisibility(visible: Boolean) {
        map?.setMarkersVisible(visible)
    }

    override fun showMyLocation(show: Boolean) {
        map?.isMyLocationEnabled = show
    }

    override fun resetMapState() {
        // Clears both markers and polygons.
        map?.clearMarkers()
        map?.clearPolygons()
    }
}
