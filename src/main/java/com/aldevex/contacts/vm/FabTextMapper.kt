/*
 * Maps the detail screen's FAB mode to the string resource for its label, with INVITE and MESSAGE
 * each getting its own text and NONE giving null.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import com.aldevex.R

class FabTextMapper : Function<ContactDetailViewModel.FabMode, Int?> {
    override fun apply(input: ContactDetailViewModel.FabMode): Int? {
        return when (input) {
            ContactDetailViewModel.FabMode.INVITE -> R.string.contacts_detail_invite
            ContactDetailViewModel.FabMode.MESSAGE -> R.string.contacts_detail_send_message
            ContactDetailViewModel.FabMode.NONE -> null
        }
    }
}
