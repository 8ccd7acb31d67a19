/*
 * Edits search criteria through a region text box, whose button runs a RegionSearch, and through
 * option fields such as beds and property type that are picked in a shared Compose dialog. Tapping
 * a field stores it in openField and opens the activity-scoped OptionSelectViewModel. The
 * confirmation observer then writes the choice into chosen and refreshes the field's label. When a
 * region search succeeds, SearchResultCallback fills the application-scoped criteria with region
 * data. onResultsReady then adds the chosen options as query items, publishes the criteria to the
 * activity's SearchSuggestionsViewModel and closes the screen, so chosen options reach the
 * criteria only after a successful region search.
 */
package com.aldevex.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.composethemeadapter.MdcTheme
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.apis.MraKeyValue
import com.aldevex.apis.MraSearchItem
import com.aldevex.search.HomeOptions
import com.aldevex.search.OptionItem
import com.aldevex.search.SearchResult
import com.aldevex.ui.components.OptionSelectComposeDialog
import com.aldevex.viewmodel.OptionSelectViewModel
import com.aldevex.viewmodel.SearchCriteriaViewModel
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import com.aldevex.widgets.ProgressButton
import config.AppConfig
import dev.percula.ktx.setAll
import logging.Logger
import regionsearch.RegionSearch
import java.util.Locale

class SearchCriteriaFragment : BaseFragment<Parcelable>() {
    private val brandedTheme: AppConfig by lazy {
        AppConfig.getInstance()
    }

    /**
     * The model is stored in the Application's ViewModel store, so the same criteria object
     * outlives this fragment and its activity.
     */
    private val searchCriteriaVM: SearchCriteriaViewModel by lazy {
        val application = BaseApplication.instance
        val defaultFactory: ViewModelProvider.Factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ViewModelProvider(application, defaultFactory).get(SearchCriteriaViewModel::class.java)
    }

    /**
     * The dialog model is shared across the activity, so openField is what ties a confirmation to
     * one of this screen's fields.
     */
    private val optionSelectViewModel: OptionSelectViewModel by activityViewModels()

    /** The search button; it spins while a region search runs. */
    var progressButton: ProgressButton? = null

    /** An option field: its view, the query item it sets, its title and its choices (the first sets none). */
    private class OptionField(val viewId: Int, val queryId: String, val titleId: Int, val choicesId: Int)

    private val optionFields = listOf(
        OptionField(R.id.option_beds, "beds_min", R.string.search_beds, R.array.search_beds_choices),
        OptionField(R.id.option_property_type, "property_type", R.string.search_property_type, R.array.search_property_type_choices)
    )

    /** The confirmed choice of each option field, by query item id. */
    private val chosen = mutableMapOf<String, String>()
    /**
     * This is set on tap and cleared on confirmation; while it is null, confirmations are ignored.
     */
    private var openField: OptionField? = null

    /**
     * The region input with its search button, the option fields (a tap opens the option dialog),
     * and the host of the option dialog, which shows while the dialog model is open.
     */
    override fun createContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = layoutInflater.inflate(R.layout.fragment_search_criteria, viewGroup, false)
        rootView.findViewById<ComposeView>(R.id.option_dialog).setContent { OptionDialog(optionSelectViewModel) }
        val region = rootView.findViewById<EditText>(R.id.region_input)
        progressButton = rootView.findViewById<ProgressButton>(R.id.search_button).apply {
            setOnClickListener {
                val item = MraSearchItem(HomeOptions.SearchItem.BOUNDED_SEARCH, region.text.toString().trim())
                setIsLoading(true)
                // The callback writes into the view model's own criteria object rather than into a
                // copy.
                RegionSearch(item, SearchResultCallback(searchCriteriaVM.criteria, item, this@SearchCriteriaFragment)).execute()
            }
        }
        for (field in optionFields) {
            showChoice(field)
            rootView.findViewById<View>(field.viewId).setOnClickListener {
                openField = field
                val choices = resources.getStringArray(field.choicesId)
                // With nothing stored, the first choice is shown as selected.
                val current = chosen[field.queryId] ?: choices[0]
                optionSelectViewModel.open(getString(field.titleId), choices.map { OptionItem(it, it == current) }, isMultiSelect = false)
            }
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        optionSelectViewModel.confirmedSelection.observe(viewLifecycleOwner) { items ->
            val field = openField ?: return@observe
            openField = null
            val label = items.firstOrNull { it.selected }?.label
            // The first choice is stored as absence, so picking it removes the key and no query
            // item is added for that field.
            if (label == null || label == resources.getStringArray(field.choicesId)[0]) chosen.remove(field.queryId) else chosen[field.queryId] = label
            showChoice(field)
        }
    }

    private fun showChoice(field: OptionField) {
        // The label reads "title: choice", falling back to the first choice when none is stored.
        rootView.findViewById<TextView>(field.viewId).text =
            getString(field.titleId) + ": " + (chosen[field.queryId] ?: resources.getStringArray(field.choicesId)[0])
    }

    /**
     * The edited criteria are ready: the chosen options join them as query items, the activity's
     * search runs with them and this screen closes.
     */
    fun onResultsReady() {
        // If the fragment is detached, nothing is published and the screen stays open.
        val host = activity ?: return
        val criteria = searchCriteriaVM.criteria
        // Earlier items with option ids are removed first, so each option id appears at most once.
        criteria.queryItems.removeAll { item -> optionFields.any { it.queryId == item.id } }
        // Values are the label without a trailing "+" and in lower case; for example, "3+" becomes
        // "3" and "House" becomes "house".
        chosen.forEach { (id, label) -> criteria.queryItems.add(MraKeyValue(id, label.removeSuffix("+").lowercase(Locale.ROOT))) }
        ViewModelProvider(host)[SearchSuggestionsViewModel::class.java].searchCriteria.value = criteria
        closeFragment()
    }

    @Composable
    private fun OptionDialog(dialog: OptionSelectViewModel) {
        val showDialogState by dialog.showDialog.collectAsState()
        MdcTheme {
            OptionSelectComposeDialog(
                show = showDialogState,
                onDismiss = { dialog.onDialogDismiss() },
                onConfirm = { dialog.onDialogConfirm() },
                vm = dialog
            )
        }
    }

    class SearchResultCallback(private val criteria: FilterCriteria, private val item: MraSearchItem, private val fragment: SearchCriteriaFragment) : RegionSearch.Callback {
        override fun onSearchSuccess(result: SearchResult?) {
            result?.apply {
                // A result without polygon regions leaves the criteria untouched and the screen
                // open, and only onSearchFinished stops the spinner.
                if (mapPolygonRegions != null) {
                    criteria.geoJsonData = geoJson
                    criteria.mapPolygonRegions = mapPolygonRegions
                    // All query items are replaced by the region's items, which drops earlier
                    // option items; onResultsReady re-adds the current ones.
                    criteria.queryItems.setAll(regionQueryItems.orEmpty())
                    criteria.searchTitle = item.searchTitle
                    if (fragment.progressButton != null) {
                        fragment.progressButton?.setIsLoading(false)
                    }
                    fragment.onResultsReady()
                }
            }
        }

        override fun onSearchError(errorMessage: CharSequence) {
            // Any exception raised while showing the message or resetting the button is logged
            // instead of thrown.
            try {
                Toast.makeText(fragment.activity, errorMessage, Toast.LENGTH_LONG).show()
                if (fragment.progressButton != null) {
                    fragment.progressButton?.setIsLoading(false)
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }

        override fun onSearchFinished() {
            // This resets the button regardless of whether the search succeeded or failed.
            fragment.progressButton?.setIsLoading(false)
        }
    }
}
