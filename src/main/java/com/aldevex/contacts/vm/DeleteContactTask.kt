package com.aldevex.contacts.vm

import helpers.ContactHelper
import model.Contact

private fun deleteContact(contact: Contact) {
    // Deletes the stored contact row keyed by ContactHelper.deleteKey for this contact.
    ContactDatabase.get().openHelper.writableDatabase.delete("contacts", "key = ?", arrayOf(ContactHelper.deleteKey(contact)))
}
