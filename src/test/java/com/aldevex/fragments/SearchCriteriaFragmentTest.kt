package com.aldevex.fragments

import android.view.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.lifecycle.ViewModelProvider
import com.aldevex.BaseApplication
import com.aldevex.apis.MraSearchItem
import com.aldevex.search.*
import com.aldevex.stub.StubBackend
import com.aldevex.viewmodel.*
import com.aldevex.widgets.ProgressButton
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import regionsearch.RegionSearch

@RunWith(RobolectricTestRunner::class)
class SearchCriteriaFragmentTest {
    private val fragment = SearchCriteriaFragment()
    private lateinit var activity: androidx.fragment.app.FragmentActivity

    @Before
    fun setUp() {
        StubBackend.start().pointApp()
        activity = Host.show(fragment)
    }

    private fun search(name: String, criteria: com.aldevex.FilterCriteria): ProgressButton {
        val button = ProgressButton(activity).apply { setIsLoading(true) }
        fragment.progressButton = button
        val item = MraSearchItem(HomeOptions.SearchItem.BOUNDED_SEARCH, name)
        RegionSearch(item, SearchCriteriaFragment.SearchResultCallback(criteria, item, fragment)).execute()
        Host.waitFor { !button.isLoading }
        return button
    }

    @Test
    fun regionResultFillsTheCriteriaAndReportsResultsReady() {
        val app = BaseApplication.instance
        val criteria = ViewModelProvider(app, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SearchCriteriaViewModel::class.java].criteria
        search("03801", criteria)

        val polygons = criteria.mapPolygonRegions!!
        assertEquals(2, polygons.size)
        assertEquals(3, (polygons[0] as CoordinateRegionPolygon).size())
        assertEquals("03801", criteria.searchTitle)
        assertEquals(listOf("zip" to "03801"), criteria.queryItems.map { it.id to it.value })
        assertTrue(criteria.geoJsonData!!.contains("MultiPolygon"))
        assertSame(criteria, ViewModelProvider(activity)[SearchSuggestionsViewModel::class.java].searchCriteria.value)
    }

    @Test
    fun unknownRegionShowsTheErrorToast() {
        val criteria = com.aldevex.FilterCriteria()
        search("Atlantis", criteria)
        assertEquals("No region found for Atlantis", ShadowToast.getTextOfLatestToast())
        assertEquals(null, criteria.mapPolygonRegions)
    }

    private fun nodes(): List<SemanticsNode> {
        val roots = ArrayList<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) roots.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
        val all = ArrayList<SemanticsNode>()
        fun add(n: SemanticsNode) { all.add(n); n.children.forEach(::add) }
        roots.forEach { add(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    private fun click(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Host.idle()
    }

    @Test
    fun optionDialogOpensFromTheFieldAndReportsCancelAndConfirm() {
        val options = ViewModelProvider(activity)[OptionSelectViewModel::class.java]
        options.open("Beds", listOf(OptionItem("Any", true), OptionItem("2+")), isMultiSelect = false)
        Host.idle()
        assertTrue("Beds" in nodes().flatMap(::texts))

        click("Cancel")
        assertFalse(options.showDialog.value)
        assertTrue(nodes().isEmpty())

        options.open("Beds", listOf(OptionItem("Any", true), OptionItem("2+")), isMultiSelect = false)
        Host.idle()
        click("2+")
        click("OK")
        assertFalse(options.showDialog.value)
        assertEquals(listOf(false, true), options.confirmedSelection.value!!.map { it.selected })
    }
}
