/*
 * Maps each floating action button mode to its drawable resource id, as an androidx Function.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import com.aldevex.R

class FabIconMapper : Function<ContactDetailViewModel.FabMode, Int?> {
    override fun apply(input: ContactDetailViewModel.FabMode): Int? {
        return when (input) {
            ContactDetailViewModel.FabMode.MESSAGE -> R.drawable.ic_message
            ContactDetailViewModel.FabMode.INVITE -> R.drawable.ic_person_add_black_24dp
            // Null tells the caller that no icon applies in NONE mode.
            ContactDetailViewModel.FabMode.NONE -> null
        }
    }
}
