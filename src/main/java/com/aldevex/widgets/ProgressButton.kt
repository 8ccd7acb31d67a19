/*
 * Wraps button content in a FrameLayout with a centred spinner. setIsLoading switches the spinner
 * and the enabled state together; isLoading can be read outside but is set only through
 * setIsLoading.
 */
package com.aldevex.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A button frame that shows a spinner and takes no taps while its action runs. */
class ProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val spinner = ProgressBar(context).apply { visibility = GONE }

    var isLoading = false
        private set

    init {
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setIsLoading(loading: Boolean) {
        isLoading = loading
        spinner.visibility = if (loading) VISIBLE else GONE
        // A disabled view does not fire its click listener, so the action can't start again while
        // it runs.
        isEnabled = !loading
    }
}
