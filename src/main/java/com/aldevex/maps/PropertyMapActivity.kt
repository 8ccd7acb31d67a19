/*
 * Ties together a map fragment, an overlay container for screens shown over the map, and a shared
 * criteria value in SearchSuggestionsViewModel. A saved search from the activity feed and an
 * outline drawn on the map both end by setting that value, and its observer runs the listing
 * search and replaces the markers. Map callbacks arrive through MapListener once the fragment
 * reports itself ready. Event-bus events drive startup steps such as on-boarding, server messages
 * and errors while the screen is started.
 */
package com.aldevex.maps

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.StartupService
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.activityfeed.ActivityFeedActivity
import com.aldevex.activityfeed.vm.ActivityFeedViewModel
import com.aldevex.apis.ApiClient
import com.aldevex.commute.CommuteTimeManager
import com.aldevex.contacts.ui.ContactsActivity
import com.aldevex.fragments.CartsFragment
import com.aldevex.fragments.LoginWebFragment
import com.aldevex.fragments.MraMapFragment
import com.aldevex.fragments.PropertyMapFragment
import com.aldevex.fragments.SearchCriteriaFragment
import com.aldevex.http.LoginService
import com.aldevex.search.CoordinateRegion
import com.aldevex.search.CoordinateRegionPolygon
import com.aldevex.search.HomeAnnotation
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
import events.StartupStageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import session.LoginSession

/**
 * The app's launcher: the property map. It hosts the map fragment, shows a balloon over a tapped
 * listing, opens the listing from the balloon, turns a drawn outline into a search, and shows the
 * listings found for the search criteria it is handed as price markers. Its menu opens the app's
 * other screens; the search, carts and sign-in screens are shown over the map.
 */
open class PropertyMapActivity : AppCompatActivity(), MraMapFragment.MapListener {
    /**
     * Set only by onMapFragmentReady. Until then every use returns early, so no markers are shown.
     */
    protected var mapFragment: MraMapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_property_map)
        // On recreation the fragment manager restores the map fragment itself, so the fragment is
        // added and startup begun only on a first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.map_fragment_container, PropertyMapFragment(), MraMapFragment.TAG)
                .commit()
            StartupService.start(this, false)
        }
        // Every value given to searchCriteria runs search, whichever screen sets it.
        ViewModelProvider(this)[SearchSuggestionsViewModel::class.java].searchCriteria.observe(this) { search(it) }
        val overlay = findViewById<View>(R.id.user_account_fragment_container)
        // The overlay container shows only while some screen is on the back stack. It is also
        // called once here, so a restored back stack is matched from the start.
        val showOverlay = { overlay.isVisible = supportFragmentManager.backStackEntryCount > 0 }
        supportFragmentManager.addOnBackStackChangedListener { showOverlay() }
        showOverlay()
    }

    /** Searches the listings that match the criteria and shows each as a price marker. */
    private fun search(criteria: FilterCriteria) {
        // a picked cart hands its search to the map: the carts screen makes way for it
        if (supportFragmentManager.findFragmentById(R.id.user_account_fragment_container) is CartsFragment) {
            supportFragmentManager.popBackStack()
        }
        lifecycleScope.launch {
            // The request runs on the IO dispatcher. On failure the user sees a toast, and the
            // markers already on the map are kept.
            val listings = try {
                withContext(Dispatchers.IO) { ApiClient.getInstance().searchListings(criteria) }
            } catch (e: Exception) {
                Logger.e(e, "Listing search failed")
                Toast.makeText(this@PropertyMapActivity, R.string.listing_search_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Read after the request returns, so a map that became ready meanwhile still gets the
            // results.
            val fragment = mapFragment ?: return@launch
            // Old markers are cleared first, so each search replaces the map's listings rather
            // than adding to them.
            fragment.clearMarkerState()
            val color = ContextCompat.getColor(this@PropertyMapActivity, R.color.primary_color)
            for (listing in listings) {
                // Listings without a location are skipped, and a missing price label becomes an
                // empty one. With 10 listings of which 2 lack a location, 8 markers are added and
                // then fitted into view.
                val location = listing.location ?: continue
                fragment.addPriceMarker(location.latitude, location.longitude, listing, listing.priceLabel.orEmpty(),
                    color, Color.WHITE, Color.RED, false, true, false, false)
            }
            fragment.zoomToFitMarkers()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_property_map, menu)
        // The feed entry is shown only while the feed is enabled.
        menu.findItem(R.id.menu_activity_feed).isVisible = ActivityFeedViewModel.isEnabled()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search -> showOverMap(SearchCriteriaFragment())
            R.id.menu_carts -> showOverMap(CartsFragment.newInstance())
            R.id.menu_sign_in -> {
                // The token listener is set on the map fragment. With no map yet, the sign-in
                // screen still opens but no token is stored.
                mapFragment?.let { LoginWebFragment.setLoginResultListener(it) { token -> storeSignIn(token) } }
                showOverMap(LoginWebFragment.newInstance())
            }
            R.id.menu_contacts -> startActivity(Intent(this, ContactsActivity::class.java))
            R.id.menu_chats -> startActivity(Intent(this, ChatContainerActivity::class.java))
            // Its result, a search, comes back in onActivityResult.
            R.id.menu_activity_feed -> startActivityForResult(
                Intent(this, ActivityFeedActivity::class.java), REQUEST_ACTIVITY_FEED)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showOverMap(fragment: Fragment) {
        // Added to the back stack, so Back closes it and the back-stack listener hides the
        // container again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.user_account_fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** The web sign-in's token is stored as the app's sign-in once the server accepts it, as AccountFragment does. */
    private fun storeSignIn(token: String) {
        // The login call runs off the main thread. A thrown error is logged and, like any status
        // other than "success", leaves nothing saved and shows the user nothing.
        lifecycleScope.launch(Dispatchers.IO) {
            val login = try {
                LoginService().login(null, null, token)
            } catch (e: Exception) {
                Logger.e(e, "Sign-in failed")
                null
            }
            if (login != null && "success" == login.status) {
                LoginSession.save(null, null, token, login, true)
            }
        }
    }

    /** Stage 1: startup stopped for the chat on-boarding; once it is done, startup goes on. */
    fun onEventMainThread(event: StartupStageEvent) {
        if (event.stage == 1) {
            startActivityForResult(Intent(this, ChatContainerActivity::class.java).putExtra("openOnBoarding", true), REQUEST_ON_BOARDING)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result is ignored, so leaving on-boarding unfinished does not resume
        // startup.
        if (resultCode != RESULT_OK) return
        if (requestCode == REQUEST_ON_BOARDING) {
            StartupService.start(this, true)
        } else if (requestCode == REQUEST_ACTIVITY_FEED) {
            // the feed hands a (saved) search to the map
            data?.getParcelableExtra<FilterCriteria>("com.aldevex.FILTER_CRITERIA")?.let {
                // Setting the shared value runs the search through the observer set in onCreate.
                ViewModelProvider(this)[SearchSuggestionsViewModel::class.java].searchCriteria.value = it
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Events reach the onEventMainThread handlers only between onStart and onStop.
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
            // The button's selected state decides whether drawing is turned on or the draw overlay
            // is hidden.
            MraMapFragment.EventType.DrawTool ->
                if (event.view?.isSelected == true) fragment.enableDrawTool() else fragment.hidePolygonDrawView()
            // the button has selected (or cleared) the current-location search already
            MraMapFragment.EventType.MyLocation -> fragment.showMyLocation(event.view?.isSelected == true)
            MraMapFragment.EventType.CommuteTime -> {
                val commute = CommuteTimeManager.getInstance()
                // Toggles the setting and makes the button show the new state.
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
        // After the last message startup resumes; an empty batch resumes it at once.
        if (index >= messages.size) {
            StartupService.start(this, true)
            return
        }
        val message = messages[index]
        // Each dialog opens the next one only when it is dismissed, by either button or Back, so
        // messages come one at a time. With two messages, index 0 is shown, then 1, then index 2
        // resumes startup. The positive button first opens okUrl if there is one.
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
        // A URL that no installed app can open is logged and otherwise ignored.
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
        // Markers whose data is not a HomeAnnotation get no balloon.
        val annotation = marker.data as? HomeAnnotation ?: return
        val content = TextView(this).apply {
            // A missing price or address line is left out; with neither, the balloon is empty.
            text = listOfNotNull(annotation.priceLabel, annotation.addressLine).joinToString("\n")
            // setPadding takes pixels, so this padding is not scaled by density.
            setPadding(24, 16, 24, 16)
        }
        mapFragment?.showBalloon(marker, content)
    }

    override fun onMarkerBalloonClick(marker: MapMarker<*>) {
        val annotation = marker.data as? HomeAnnotation ?: return
        // The details screen is named by a class string, so a missing screen is caught below and
        // only logged.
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
        // The criteria hold only the outlines, copied into a new list, so the search covers every
        // outline now on the map.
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

    companion object {
        /**
         * Request codes tell the two results apart in onActivityResult.
         */
        private const val REQUEST_ON_BOARDING = 1
        private const val REQUEST_ACTIVITY_FEED = 2
    }
}
