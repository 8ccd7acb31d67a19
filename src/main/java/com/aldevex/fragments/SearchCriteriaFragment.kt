package com.aldevex.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.aldevex.apis.MraSearchItem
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

class SearchCriteriaFragment : BaseFragment<Parcelable>() {
    private val brandedTheme: AppConfig by lazy {
        AppConfig.getInstance()
    }

    private val searchCriteriaVM: SearchCriteriaViewModel by lazy {
        val application = BaseApplication.instance
        val defaultFactory: ViewModelProvider.Factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ViewModelProvider(application, defaultFactory).get(SearchCriteriaViewModel::class.java)
    }

    private val optionSelectViewModel: OptionSelectViewModel by activityViewModels()

    /** The search button; it spins while a region search runs. */
    var progressButton: ProgressButton? = null

    /** Hosts the option dialog of the criteria fields; it shows while the dialog model is open. */
    override fun createContentView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = ComposeView(requireContext()).apply {
            setContent { handleOptionFieldClick(optionSelectViewModel) }
        }
        return rootView
    }

    /** The edited criteria are ready: the activity's search runs with them and this screen closes. */
    fun onResultsReady() {
        val host = activity ?: return
        ViewModelProvider(host)[SearchSuggestionsViewModel::class.java].searchCriteria.value = searchCriteriaVM.criteria
        closeFragment()
    }

    @Composable
    private fun handleOptionFieldClick(dialog: OptionSelectViewModel) {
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
                if (mapPolygonRegions != null) {
                    criteria.geoJsonData = geoJson
                    criteria.mapPolygonRegions = mapPolygonRegions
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
            fragment.progressButton?.setIsLoading(false)
        }
    }
}
