package com.aldevex.contacts.vm

import android.view.View
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * Observes a String, sets [liveData] to [View.VISIBLE] if it is non-empty and [View.GONE] otherwise
 */
class EmptyTextVisibilityObserver(private val liveData: MediatorLiveData<Int>) : Observer<String> {
    override fun onChanged(value: String) {
        // Only an empty string hides the view; whitespace-only text stays visible.
        liveData.value = if (value.isEmpty()) View.GONE else View.VISIBLE
    }
}
