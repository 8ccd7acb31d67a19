/*
 * Keeps an option dialog's state across configuration changes. open stores a snapshot of the items
 * in opened and copies them into one long-lived list that the dialog edits. Dismiss restores that
 * list from the snapshot. Confirm makes the edited list the new snapshot and publishes it. The
 * Compose dialog observes showDialog as a StateFlow; the other state is LiveData.
 */
package com.aldevex.viewmodel

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.aldevex.search.OptionItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the option dialog's state: the screen calls [open] with the options, the dialog edits
 * [optionItems] in place, and OK hands the edited list to [confirmedSelection].
 */
class OptionSelectViewModel : ViewModel() {

    class OptionList(val sectionNames: List<String>? = null, val mutuallyExclusive: Boolean? = null)

    var title: String? = null
    var isMultiSelect = false

    private val _optionList = MutableLiveData<OptionList?>()
    val optionList: LiveData<OptionList?> = _optionList

    /**
     * The same SnapshotStateList stays in this LiveData for the view model's whole life. It is
     * changed in place, so Compose readers recompose without a new LiveData value.
     */
    private val _optionItems = MutableLiveData(mutableStateListOf<OptionItem>())
    val optionItems: LiveData<SnapshotStateList<OptionItem>> = _optionItems

    private val _showDialog = MutableStateFlow(false)
    val showDialog: StateFlow<Boolean> = _showDialog

    private val _confirmedSelection = MutableLiveData<List<OptionItem>>()
    val confirmedSelection: LiveData<List<OptionItem>> = _confirmedSelection

    /**
     * The items as they were at the last open or confirm; dismiss puts these back.
     */
    private var opened: List<OptionItem> = emptyList()

    fun open(title: String?, items: List<OptionItem>, isMultiSelect: Boolean, optionList: OptionList? = null) {
        this.title = title
        this.isMultiSelect = isMultiSelect
        _optionList.value = optionList
        // toList takes its own copy of the caller's list.
        opened = items.toList()
        // clear and addAll keep the list instance that observers already hold.
        _optionItems.value?.apply { clear(); addAll(items) }
        _showDialog.value = true
    }

    /** Back press or a tap outside: the same as Cancel. */
    fun onDismissRequest() = onDialogDismiss()

    /** Hides the dialog and drops the edits. */
    fun onDialogDismiss() {
        _optionItems.value?.apply { clear(); addAll(opened) }
        _showDialog.value = false
    }

    /** Hides the dialog and hands the edited options on. */
    fun onDialogConfirm() {
        // Publishes a copy, so later edits to the dialog list don't change what was confirmed; a
        // missing list gives an empty result.
        val items = _optionItems.value?.toList().orEmpty()
        // A later cancel then restores to this confirmed selection, not to the one first opened.
        opened = items
        _showDialog.value = false
        _confirmedSelection.value = items
    }
}
