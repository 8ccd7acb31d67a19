/*
 * Small helpers over the model Contact: JSON text in and out through kotlinx.serialization, a name
 * to show, a storage key and a messaging check.
 */
package helpers

import android.app.Application
import kotlinx.serialization.json.Json
import model.Contact

object ContactHelper {
    /**
     * Unknown keys in stored text are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The text decodes back with deserialize, and for a contact without an id it also serves as
     * the deleteKey.
     */
    @JvmStatic
    fun serialize(contact: Contact): String = json.encodeToString(Contact.serializer(), contact)

    @JvmStatic
    fun deserialize(text: String): Contact = json.decodeFromString(Contact.serializer(), text)

    /** The contact's name, else its phone, else its first email. */
    @JvmStatic
    fun displayName(contact: Contact, application: Application): String? =
        contact.displayName() ?: contact.phone ?: contact.emails.firstOrNull()

    /** The key of a contact's stored row: its id, else its serialized form. */
    @JvmStatic
    fun deleteKey(contact: Contact): String = contact.id ?: serialize(contact)

    /** A contact can be messaged once it has a chat. */
    @JvmStatic
    fun canMessage(contact: Contact): Boolean = contact.chats().any { it?.postId() != null }
}
