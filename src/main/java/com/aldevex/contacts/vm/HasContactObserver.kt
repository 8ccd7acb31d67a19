/*
 * Publishes true only when the observed contact is non-null and has a non-null server id, and
 * false otherwise.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import model.Contact

class HasContactObserver(private val liveData: MediatorLiveData<Boolean>) : Observer<Contact?> {
    override fun onChanged(contactItem: Contact?) {
        liveData.value = contactItem?.serverId != null
    }
}
