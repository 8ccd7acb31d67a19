/*
 * Describes a contact by its first source type, as a mapping function.
 */
package com.aldevex.contacts.vm

import android.app.Application
import androidx.arch.core.util.Function
import com.aldevex.contacts.models.SourceType
import model.Contact
import helpers.ContactHelper

class SourceDescriptionMapper(
    private val application: Application
) : Function<Contact?, String?> {
    override fun apply(contact: Contact?): String? {
        // A null contact, or any HomeSpotter source, gives null. Otherwise sources [X, Y] give X's
        // description, and an empty list gives null.
        return if (contact != null && ContactHelper.sourceTypes(contact).contains(
                SourceType.HomeSpotter
            ).not()){
            ContactHelper.sourceTypes(contact).firstOrNull()?.descriptionString(application.applicationContext)
        } else null
    }
}
