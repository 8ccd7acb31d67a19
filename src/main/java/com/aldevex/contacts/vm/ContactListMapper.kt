package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import androidx.databinding.ObservableList
import androidx.lifecycle.LiveData
import com.aldevex.contacts.vm.ContactDetailViewModel.ContactItem
import helpers.ContactDefaults
import livedata.LiveDataFactory

/**
 * Mapping of the contact list.
 *
 * A null list, or one that ends up empty, is mapped to a list containing the
 * default contact item. A contact item list with a duplicate phone number
 * results in a list filtered to exclude the second and subsequent items that
 * have duplicate phone numbers.
 */
class ContactListMapper : Function<ObservableList<ContactItem>?, LiveData<List<ContactItem>>> {
    override fun apply(list: ObservableList<ContactItem>?): LiveData<List<ContactItem>> {
        if (list != null) {
            val phoneNumberSet = mutableSetOf<String>()
            // Example: phones A, B, A, null map to A, B, null.
            val filteredList = list.map {
                val phone = it.contact.phone

                // If the phone number is a duplicate, return null.  Then we
                // drop the nulls from the list.
                when {
                    // A number already seen drops the item, so the first occurrence wins.
                    phoneNumberSet.contains(phone) -> null
                    // Items without a phone are always kept and never count as duplicates.
                    phone != null -> {
                        phoneNumberSet.add(phone)
                        it
                    }
                    else -> it
                }
            }.filterNotNull().takeIf { list -> list.isNotEmpty() }

            // Only empty input ends up null here, falling through to the default item.
            if (filteredList != null) {
                return LiveDataFactory.of(filteredList)
            }
        }

        return LiveDataFactory.of(listOf(ContactItem(ContactDefaults.contact())))
    }
}
