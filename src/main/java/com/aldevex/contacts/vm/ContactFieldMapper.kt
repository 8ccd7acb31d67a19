/*
 * Maps a possibly null contact to its display name, passing null through.
 */
package com.aldevex.contacts.vm

import androidx.arch.core.util.Function
import model.Contact

class ContactFieldMapper : Function<Contact?, String?> {
    override fun apply(c: Contact?): String? {
        return c?.displayName()
    }
}
