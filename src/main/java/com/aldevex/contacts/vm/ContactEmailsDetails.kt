package com.aldevex.contacts.vm

import com.aldevex.ContactEmailsQuery
import model.Contact

/** The app's contact from the emails query's Contact fragment. */
internal fun ContactEmailsQuery.Contact.details(): Contact =
    Contact(fields.id, null, fields.firstName, fields.lastName, fields.phone, fields.note, null, fields.emails.orEmpty())
