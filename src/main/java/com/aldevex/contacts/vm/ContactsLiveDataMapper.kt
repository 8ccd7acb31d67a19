/*
 * Wraps each observable contact item list in a new ContactsLiveData so callers can observe it as
 * LiveData; this mapper filters nothing itself.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import androidx.databinding.ObservableList
import androidx.lifecycle.LiveData
import com.aldevex.contacts.vm.ContactDetailViewModel.ContactItem

class ContactsLiveDataMapper : Function<ObservableList<ContactItem>, LiveData<List<ContactItem>>> {
    override fun apply(input: ObservableList<ContactItem>): LiveData<List<ContactItem>> {
        return ContactsLiveData(input)
    }
}
