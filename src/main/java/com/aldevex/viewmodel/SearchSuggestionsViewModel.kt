/*
 * Shares search state between an activity's screens through two LiveData values: the chosen
 * suggestion and the criteria a search runs with.
 */
package com.aldevex.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.aldevex.FilterCriteria
import com.aldevex.apis.MraSearchItem

/** The search of the activity's screens: the criteria to search with and the chosen suggestion. */
class SearchSuggestionsViewModel : ViewModel() {
    /** Setting it runs a search with these criteria. */
    val searchCriteria = MutableLiveData<FilterCriteria>()

    private val selectedItem = MutableLiveData<MraSearchItem?>()
    val selectedSearchItem: LiveData<MraSearchItem?> get() = selectedItem

    /** Selects (or clears, with null) a suggestion; searchNow also searches with it. */
    fun selectSearchItem(item: MraSearchItem?, searchNow: Boolean) {
        selectedItem.value = item
        // Clearing with null never starts a search, even when searchNow is true.
        if (searchNow && item != null) {
            // Fresh criteria hold only the suggestion and its title, so any earlier filters are
            // dropped.
            searchCriteria.value = FilterCriteria().apply {
                searchItem = item
                searchTitle = item.searchTitle
            }
        }
    }
}
