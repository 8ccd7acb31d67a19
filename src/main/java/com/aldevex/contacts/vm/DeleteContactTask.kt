package com.aldevex.contacts.vm

import com.aldevex.BaseApplication
import helpers.ContactHelper
import model.Contact
import requests.ContactDeleteRequest

private fun deleteContact(contact: Contact) {
    // Posts a delete request keyed by ContactHelper.deleteKey for this contact.
    BaseApplication.instance.database().store().dispatcher().post(ContactDeleteRequest(ContactHelper.deleteKey(contact)))
}
