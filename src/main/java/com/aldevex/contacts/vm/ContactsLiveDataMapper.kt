package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import androidx.databinding.k_2
import androidx.lifecycle.LiveData
import com.aldevex.contacts.vm.ContactDetailViewModel.ContactItem

class ContactsLiveDataMapper : Function<k_2<ContactItem>, LiveData<List<ContactItem>>> {
    override fun apply(input: k_2<ContactItem>): LiveData<List<ContactItem>> {
        // Each call builds a new ContactsLiveData around the input; nothing is cached.
        return ContactsLiveData(input)
    }
}
