package com.aldevex.maps

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.StartupService
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.fragments.MraMapFragment
import com.aldevex.fragments.PropertyMapFragment
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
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
            StartupService.start(this, false)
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
        when (event.type) {
            MraMapFragment.EventType.DrawTool ->
                if (event.view?.isSelected == true) fragment.enableDrawTool() else fragment.hidePolygonDrawView()
            // the button has selected (or cleared) the current-location search already
            MraMapFragment.EventType.MyLocation -> fragment.showMyLocation(event.view?.isSelected == true)
            MraMapFragment.EventType.CommuteTime -> {
                val commute = CommuteTimeManager.getInstance()
                commute.setEnabled(!commute.isEnabled())
                fragment.setCommuteTimeSelected(commute.isEnabled())
            }
            else -> {}
        }
    }

    /** Startup stopped to show the server's messages: show them in turn, then let startup go on. */
    fun onEventMainThread(batch: ServerMessageBatch) {
        showServerMessage(batch.messages, 0)
    }

    private fun showServerMessage(messages: List<ServerMessageBatch.ServerMessage>, index: Int) {
        if (index >= messages.size) {
            StartupService.start(this, true)
            return
        }
        val message = messages[index]
        AlertDialog.Builder(this)
            .setTitle(message.title ?: getString(R.string.server_message_title))
            .setMessage(message.message)
            .setPositiveButton(message.okButton ?: getString(android.R.string.ok)) { _, _ ->
                message.okUrl?.let { openUrl(it) }
            }
            .setNegativeButton(message.cancelButton ?: getString(android.R.string.cancel), null)
            .setOnDismissListener { showServerMessage(messages, index + 1) }
            .show()
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Logger.e(e, "No app opens $url")
        }
    }

    /** Startup failed. */
    fun onEventMainThread(event: ErrorEvent) {
        AlertDialog.Builder(this)
            .setTitle(event.title ?: getString(R.string.startup_error_title))
            .setMessage(event.message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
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
        // the outlines already drawn are taken off first, so each is drawn once
        fragment.setPolygons(fragment.polygons.toList())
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
