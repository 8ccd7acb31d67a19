package com.aldevex.contacts.vm

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import helpers.ContactHelper
import model.Contact

/**
 * Observes a contact and sets [liveData] to the corresponding value from the FabMode enum
 */
class FabModeObserver(private val liveData: MediatorLiveData<ContactDetailViewModel.FabMode>) :
        Observer<Contact?> {
    override fun onChanged(value: Contact?) {
        // Messaging wins over inviting; a contact with emails that cannot be messaged gets INVITE,
        // and null gives NONE.
        liveData.value = when {
            value != null && ContactHelper.canMessage(value) -> ContactDetailViewModel.FabMode.MESSAGE
            !value?.emails
                .isNullOrEmpty() -> ContactDetailViewModel.FabMode.INVITE
            else -> ContactDetailViewModel.FabMode.NONE
        }
    }
}
