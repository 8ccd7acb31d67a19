package com.aldevex.contacts.vm

import androidx.lifecycle.LiveData
import model.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Waits for the delay, then stores the new value on the current contact if it has an id
suspend fun updateContactAfterDelay(viewModel: ContactDetailViewModel, liveData: LiveData<*>, value: Any?, updateDelayTimeMS: Long) {
    withContext(Dispatchers.Default) {
        delay(updateDelayTimeMS)
    }
    // Read after the wait, so the note goes on the contact current then; other value types make
    // these casts throw.
    val contact = liveData.value as Contact?
    val field = value as String?
    if (contact != null && contact.id != null) {
        viewModel.saveContact(contact.copy(note = field), shouldSpin = false)
    }
}
