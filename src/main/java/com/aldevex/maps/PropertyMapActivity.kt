package com.aldevex.maps

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.fragments.MraMapFragment
import com.aldevex.fragments.PropertyMapFragment
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import events.EventBus
import logging.Logger

/**
 * The app's launcher: the property map. It hosts the map fragment, shows a balloon over a tapped
 * listing, opens the listing from the balloon, and turns a drawn outline into a search.
 */
open class PropertyMapActivity : AppCompatActivity(), MraMapFragment.MapListener {
    protected var mapFragment: MraMapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_property_map)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.map_fragment_container, PropertyMapFragment(), MraMapFragment.TAG)
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.register(this)
    }

    override fun onStop() {
        EventBus.unregister(this)
        super.onStop()
    }

    /** The map's control buttons. */
    fun onEventMainThread(event: MraMapFragment.MapEvent) {
        val fragment = mapFragment ?: return
        if (event.type == MraMapFragment.EventType.DrawTool) {
            if (event.view?.isSelected == true) fragment.enableDrawTool() else fragment.hidePolygonDrawView()
        }
    }

    override fun onMapFragmentReady(fragment: MraMapFragment) {
        mapFragment = fragment
    }

    override fun onMarkerSelected(marker: MapMarker<*>) {
        val annotation = marker.data as? HomeAnnotation ?: return
        val content = TextView(this).apply {
            text = listOfNotNull(annotation.priceLabel, annotation.addressLine).joinToString("\n")
            setPadding(24, 16, 24, 16)
        }
        mapFragment?.showBalloon(marker, content)
    }

    override fun onMarkerBalloonClick(marker: MapMarker<*>) {
        val annotation = marker.data as? HomeAnnotation ?: return
        val intent = Intent().setClassName(this, "com.aldevex.activities.ListingDetailsActivity")
            .putExtra("com.aldevex.ANNOTATION", annotation)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.e(e, "No listing details screen")
        }
    }

    /** A drawn outline ends the drawing and searches inside the outlines drawn so far. */
    override fun onPolygonAdded(polygon: CoordinateRegionPolygon) {
        val fragment = mapFragment ?: return
        fragment.hidePolygonDrawView()
        fragment.setDrawToolSelected(false)
        fragment.redrawPolygons()
        ViewModelProvider(this)[SearchSuggestionsViewModel::class.java].searchCriteria.value = FilterCriteria().apply {
            mapPolygonRegions = fragment.polygons.toMutableList<CoordinateRegion>()
        }
    }

    override fun onInfoWindowsHidden() {
    }

    override fun onRegionChanged(region: CoordinateRegion, zoom: Float, userInteracted: Boolean) {
    }

    override fun onCenterChanged(latitude: Double, longitude: Double) {
    }
}
