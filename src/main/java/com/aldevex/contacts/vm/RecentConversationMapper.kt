package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import model.Contact
import kotlinx.coroutines.Dispatchers

class RecentConversationMapper : Function<Contact, LiveData<Any?>> {
    override fun apply(contact: Contact?): LiveData<Any?> {
        // Each call returns a new LiveData that runs on IO once observed.
        return liveData(Dispatchers.IO) {
            ContactDetailViewModel.recentConversation(contact)
        }
    }
}
