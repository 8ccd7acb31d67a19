/*
 * Turns an ObservableList into LiveData that emits a snapshot copy of the list. It emits when an
 * observer becomes active and after every list change while observed.
 */
package com.aldevex.contacts.vm

import androidx.databinding.ObservableList
import androidx.lifecycle.LiveData
import com.aldevex.contacts.vm.ContactDetailViewModel.ContactItem

/** Publishes a copy of the list, again on every change while observed. */
class ContactsLiveData(private val list: ObservableList<ContactItem>) : LiveData<List<ContactItem>>() {
    private val callback = object : ObservableList.OnListChangedCallback<ObservableList<ContactItem>>() {
        override fun onChanged(sender: ObservableList<ContactItem>) = publish()
        override fun onItemRangeChanged(sender: ObservableList<ContactItem>, start: Int, count: Int) = publish()
        override fun onItemRangeInserted(sender: ObservableList<ContactItem>, start: Int, count: Int) = publish()
        override fun onItemRangeMoved(sender: ObservableList<ContactItem>, from: Int, to: Int, count: Int) = publish()
        override fun onItemRangeRemoved(sender: ObservableList<ContactItem>, start: Int, count: Int) = publish()
    }

    private fun publish() {
        // Copying keeps later list changes out of lists already emitted; setValue means changes
        // must arrive on the main thread.
        value = list.toList()
    }

    override fun onActive() {
        list.addOnListChangedCallback(callback)
        // Publishing here gives each newly active observer the current contents straight away.
        publish()
    }

    override fun onInactive() {
        // Removing the callback while unobserved keeps the list from holding and notifying this
        // LiveData.
        list.removeOnListChangedCallback(callback)
    }
}
