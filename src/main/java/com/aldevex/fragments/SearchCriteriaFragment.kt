package com.aldevex.fragments

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.composethemeadapter.MdcTheme
import com.aldevex.BaseApplication
import com.aldevex.FilterCriteria
import com.aldevex.apis.MraSearchItem
import com.aldevex.search.SearchResult
import com.aldevex.ui.components.optionSelectComposeDialog
import com.aldevex.viewmodel.OptionSelectViewModel
import com.aldevex.viewmodel.SearchCriteriaViewModel
import config.AppConfig
import dev.percula.ktx.setAll
import logging.Logger
import regionsearch.RegionSearch

class SearchCriteriaFragment : BaseFragment() {
    private val brandedTheme: AppConfig by lazy {
        AppConfig.getInstance()
    }

    private val searchCriteriaVM: SearchCriteriaViewModel by lazy {
        val application = BaseApplication.instance
        val defaultFactory: ViewModelProvider.Factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ViewModelProvider(application, defaultFactory).get(SearchCriteriaViewModel::class.java)
    }

    private val optionSelectViewModel: OptionSelectViewModel by activityViewModels()

    @Composable
    private fun handleOptionFieldClick(dialog: OptionSelectViewModel) {
        val showDialogState by dialog.showDialog.collectAsState()
        MdcTheme {
            optionSelectComposeDialog(
                show = showDialogState,
                onDismiss = { dialog.onDialogDismiss() },
                onConfirm = { dialog.onDialogConfirm() },
                viewModel = dialog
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
