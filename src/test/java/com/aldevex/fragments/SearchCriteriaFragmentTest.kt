/*
 * Opens the Search screen from the map screen's menu and drives it. Options are picked in a
 * Compose dialog, found through Robolectric's list of shown dialogs. search types a region, taps
 * search and waits until the progress button stops loading. The result is read from the
 * activity-scoped SearchSuggestionsViewModel, and the markers from the map found by
 * CartsFragmentTest.map. nodes, texts and click walk the Compose semantics trees, so a dialog can
 * be used by its visible text.
 */
package com.aldevex.fragments

import android.view.*
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.lifecycle.ViewModelProvider
import com.aldevex.R
import com.aldevex.maps.PropertyMapActivity
import com.aldevex.search.*
import com.aldevex.stub.StubBackend
import com.aldevex.viewmodel.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The launcher's Search screen (menu Search). */
@RunWith(RobolectricTestRunner::class)
class SearchCriteriaFragmentTest {
    private lateinit var activity: PropertyMapActivity
    private lateinit var fragment: SearchCriteriaFragment

    @Before
    fun setUp() {
        StubBackend.start().pointApp()
        activity = Robolectric.buildActivity(PropertyMapActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_search)
        Host.idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.user_account_fragment_container) as SearchCriteriaFragment
    }

    private fun search(region: String) {
        fragment.requireView().findViewById<EditText>(R.id.region_input).setText(region)
        fragment.requireView().findViewById<View>(R.id.search_button).performClick()
        Host.waitFor { !fragment.progressButton!!.isLoading }
    }

    @Test
    fun theRegionWithTheChosenOptionIsSearchedAndItsListingsMarked() {
        val beds = fragment.requireView().findViewById<TextView>(R.id.option_beds)
        beds.performClick()
        Host.idle()
        // The beds option opens a dialog that shows Beds. Cancel closes it, leaving no showing
        // dialog.
        assertTrue("Beds" in nodes().flatMap(::texts))
        click("Cancel")
        assertTrue(nodes().isEmpty())
        beds.performClick()
        Host.idle()
        click("3+")
        click("OK")
        assertEquals("Beds: 3+", beds.text.toString())

        search("Portsmouth")
        val criteria = ViewModelProvider(activity)[SearchSuggestionsViewModel::class.java].searchCriteria.value!!
        // The region resolves to city and state, and the 3+ choice becomes beds_min 3, in that
        // order.
        assertEquals(listOf("city" to "Portsmouth", "state" to "NH", "beds_min" to "3"), criteria.queryItems.map { it.id to it.value })
        // The region is one polygon of 4 points, and its GeoJSON is a MultiPolygon.
        assertEquals(4, (criteria.mapPolygonRegions!!.single() as CoordinateRegionPolygon).size())
        assertEquals("Portsmouth", criteria.searchTitle)
        assertTrue(criteria.geoJsonData!!.contains("MultiPolygon"))
        assertFalse(fragment.isAdded)
        // the Portsmouth listings with 3 beds or more
        val map = CartsFragmentTest.map(activity.window.decorView)!!
        // Three of the stub's listings are expected inside the region with at least three beds.
        Host.waitFor { map.markers.size == 3 }
        assertEquals(setOf("L1001", "L1004", "L1008"), map.markers.map { (it.data as HomeAnnotation).listingId }.toSet())
    }

    @Test
    fun unknownRegionShowsTheErrorToast() {
        search("Atlantis")
        assertEquals("No region found for Atlantis", ShadowToast.getTextOfLatestToast())
        // An unknown region sets no criteria at all, only the toast.
        assertNull(ViewModelProvider(activity)[SearchSuggestionsViewModel::class.java].searchCriteria.value)
    }

    private fun nodes(): List<SemanticsNode> {
        val roots = ArrayList<RootForTest>()
        // Collects every Compose root inside the windows of showing dialogs; the activity's own
        // window is not searched.
        fun walk(v: View) {
            if (v is RootForTest) roots.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        val all = ArrayList<SemanticsNode>()
        fun add(n: SemanticsNode) { all.add(n); n.children.forEach(::add) }
        // The unmerged tree keeps child nodes separate, so each text and click action is found on
        // the node that carries it.
        roots.forEach { add(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /**
     * Joins a node's own text with that of all its descendants, so a clickable node matches on a
     * label held by a child.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    private fun click(text: String) {
        // first throws if no clickable node carries the text. Invoking OnClick runs the action
        // directly, and idle then applies its effects.
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Host.idle()
    }
}
