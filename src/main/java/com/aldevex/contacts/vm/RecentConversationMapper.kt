/*
 * Turns a contact, possibly null, into a LiveData that runs recentConversationCollector on the IO
 * dispatcher when observed; each apply call builds a new LiveData.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.aldevex.chat.models.ChatConversation
import model.Contact
import kotlinx.coroutines.Dispatchers

class RecentConversationMapper : Function<Contact?, LiveData<ChatConversation?>> {
    override fun apply(contact: Contact?): LiveData<ChatConversation?> {
        return liveData(Dispatchers.IO) {
            recentConversationCollector(contact)
        }
    }
}
