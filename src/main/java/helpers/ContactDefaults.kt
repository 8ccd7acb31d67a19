/*
 * Hands out a model Contact with every field at its default value.
 */
package helpers

import model.Contact

object ContactDefaults {
    /** The placeholder shown when a contact list is empty. */
    fun contact(): Contact = Contact()
}
