/*
 * Yields true only while the status map reports loading and names PROGRESS_BAR as its UI element,
 * so loading shown by any other element gives false.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import com.aldevex.util.loading.LoadingStatusMap
import com.aldevex.util.loading.LoadingUIElement

class ProgressBarMapper : Function<LoadingStatusMap, Boolean> {
    override fun apply(input: LoadingStatusMap): Boolean {
        return input.loading && input.loadingUIElement == LoadingUIElement.PROGRESS_BAR
    }
}
