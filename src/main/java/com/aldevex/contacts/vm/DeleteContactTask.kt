package com.aldevex.contacts.vm

import db.ContactDeleteRequest
import helpers.ContactHelper
import model.Contact

fun deleteContact(contact: Contact) {
    // Posts a delete request keyed by ContactHelper.deleteKey for this contact to the database's
    // background executor.
    val database = ContactDatabase.get()
    database.queryExecutor.execute { database.contactDao().delete(ContactDeleteRequest(ContactHelper.deleteKey(contact))) }
}
