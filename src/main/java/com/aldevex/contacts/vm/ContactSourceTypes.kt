package com.aldevex.contacts.vm

import com.aldevex.contacts.models.SourceType
import helpers.ContactHelper
import model.Contact

/** The contact's known source types, in the server's order. */
fun ContactHelper.sourceTypes(contact: Contact): List<SourceType> =
    contact.sourceTypes.mapNotNull { name -> SourceType.values().find { it.name == name } }
