package com.aldevex.contacts.vm

import contacthelpers.ContactHelper
import com.aldevex.db.local.AppDatabase
import contactmodel.Contact
import localcontacts.ContactDeleteRequest

suspend fun saveToLocalDB(localDatabase: AppDatabase, contact: Contact) {
    val key = ContactHelper.serialize(contact)
    // The serialized contact is itself the key of the stored delete request.
    localDatabase.contactDao().insert(ContactDeleteRequest(key))
}
