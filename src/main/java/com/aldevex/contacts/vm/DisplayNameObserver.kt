/*
 * Keeps a MediatorLiveData display name in step with an observed contact: a non-null contact gets
 * ContactHelper's name for it, and null falls back to the view model's default name.
 */
package com.aldevex.contacts.vm

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import helpers.ContactHelper
import model.Contact

class DisplayNameObserver(
    private val liveData: MediatorLiveData<String>,
    private val application: Application,
    private val viewModel: ContactDetailViewModel
) : Observer<Contact?> {
    override fun onChanged(contactItem: Contact?) {
        liveData.value = contactItem?.let { ContactHelper.displayName(it, application) } ?: viewModel.defaultDisplayName
    }
}
