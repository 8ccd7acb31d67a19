/*
 * Serializes a contact and inserts that key into the local contact DAO wrapped as a
 * ContactDeleteRequest.
 */
package com.aldevex.contacts.vm

import helpers.ContactHelper
import com.aldevex.db.local.AppDatabase
import model.Contact
import db.ContactDeleteRequest

suspend fun saveToLocalDB(localDatabase: AppDatabase, contact: Contact) {
    val key = ContactHelper.serialize(contact)
    localDatabase.contactDao().insert(ContactDeleteRequest(key))
}
