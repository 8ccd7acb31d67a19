/*
 * Hides the FAB with View.GONE when its mode is NONE, and makes it View.VISIBLE for every other
 * mode.
 */
package com.aldevex.contacts.vm

import android.view.View
import androidx.arch.core.util.Function

class FabVisibilityMapper : Function<ContactDetailViewModel.FabMode, Int> {
    override fun apply(input: ContactDetailViewModel.FabMode): Int {
        return if (input == ContactDetailViewModel.FabMode.NONE) View.GONE else View.VISIBLE
    }
}
