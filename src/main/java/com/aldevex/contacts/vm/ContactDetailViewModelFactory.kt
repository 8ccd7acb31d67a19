/*
 * Builds a ContactDetailViewModel for the view-model provider, passing along the application, the
 * optional contact id and name, and the reference id fixed when this factory is constructed.
 */
package com.aldevex.contacts.vm

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class ContactDetailViewModelFactory(
    private val application: Application,
    private val contactId: String?,
    private val name: String?,
    private val refId: String,
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ContactDetailViewModel(application, contactId, name, refId) as T
    }
}
