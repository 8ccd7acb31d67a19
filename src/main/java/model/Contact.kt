/*
 * Serializable contact record used by storage and the helpers; every field has a default, so
 * Contact() is valid and missing JSON keys decode to those defaults.
 */
package model

import kotlinx.serialization.Serializable

/**
 * The app's contact, as the contacts queries return it and as it is stored locally.
 * [flag] is set by the server per query: true means "leave this contact out of this list"
 * (opted out, MLS-hidden or agent-hidden).
 */
@Serializable
data class Contact(
    val id: String? = null,
    val serverId: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val note: String? = null,
    val flag: Boolean? = null,
    val emails: List<String> = listOf(),
    val phoneNumbers: List<String> = listOf(),
    val chats: List<Chat?> = listOf(),
    val sourceTypes: List<String> = listOf(),
    val tags: List<String> = listOf()
) {
    fun flag(): Boolean? = flag

    fun chats(): List<Chat?> = chats

    /**
     * For example, firstName "Ann" with lastName null gives "Ann"; with both null the join is an
     * empty string, which becomes null.
     */
    fun displayName(): String? =
        listOfNotNull(firstName, lastName).joinToString(" ").trim().ifEmpty { null }

    @Serializable
    data class Chat(val postId: String?) {
        fun postId(): String? = postId
    }
}
