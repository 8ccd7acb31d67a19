/*
 * Defines the MlsContacts query: one page of an agent's contacts through the contacts connection,
 * with an optional cursor and optional MLS credentials. writeContactsVariables writes agentId and
 * each Present optional, and ContactsPageAdapter decodes the reply into the shared ContactsPage.
 * It shares its root field, reply type and selection with MlsContactsFilteredQuery.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * One page of contacts synced from the MLS; flag marks contacts that opted out.
 */
data class MlsContactsQuery(
  val agentId: String,
  val cursor: Optional<String?> = Optional.Absent,
  val mlsUsername: Optional<String?> = Optional.Absent,
  val mlsPassword: Optional<String?> = Optional.Absent
) : Query<ContactsPage> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // agentId is always written; Present(null) sends an explicit null and Absent sends nothing.
    writer.writeContactsVariables(agentId, "cursor" to cursor, "mlsUsername" to mlsUsername, "mlsPassword" to mlsPassword)
  }

  override fun adapter(): Adapter<ContactsPage> = ContactsPageAdapter

  /**
   * The same data-on-Query root field as every other page query.
   */
  override fun rootField(): CompiledField = contactsRootField()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "68506189e563228876baed7d71773c3e4ac9a6ac7fd8867fc032a1571f8668d7"

    val OPERATION_DOCUMENT: String
      get() = "query MlsContacts(${"$"}agentId: ID!, ${"$"}cursor: String, ${"$"}mlsUsername: String, ${"$"}mlsPassword: String) { contacts(agentId: ${"$"}agentId, after: ${"$"}cursor, mlsUsername: ${"$"}mlsUsername, mlsPassword: ${"$"}mlsPassword) { connection { pageInfo { hasNextPage endCursor } edges { contact { $CONTACT_FIELDS } } } } }"

    const val OPERATION_NAME: String = "MlsContacts"
  }
}
