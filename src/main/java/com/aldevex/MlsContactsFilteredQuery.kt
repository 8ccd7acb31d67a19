/*
 * Defines the MlsContactsFiltered query: one page of an agent's contacts, with an optional cursor
 * and optional MLS credentials. Variables go through writeContactsVariables, which skips Absent
 * values, and ContactsPageAdapter decodes the reply into ContactsPage. Its document matches
 * MlsContactsQuery's apart from the operation name.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * One page of MLS-synced contacts, filtered; flag marks MLS-hidden contacts.
 */
data class MlsContactsFilteredQuery(
  val agentId: String,
  val cursor: Optional<String?> = Optional.Absent,
  val mlsUsername: Optional<String?> = Optional.Absent,
  val mlsPassword: Optional<String?> = Optional.Absent
) : Query<ContactsPage> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // An Absent cursor is left out of the variables; a Present one reaches the contacts field as
    // its after argument.
    writer.writeContactsVariables(agentId, "cursor" to cursor, "mlsUsername" to mlsUsername, "mlsPassword" to mlsPassword)
  }

  /**
   * Shares ContactsPageAdapter, so the reply decodes into the same ContactsPage as the other page
   * queries.
   */
  override fun adapter(): Adapter<ContactsPage> = ContactsPageAdapter

  override fun rootField(): CompiledField = contactsRootField()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "1e25362f2122054e7d46fb4a685c2378b67284a76cf963c452bb4750d7826572"

    val OPERATION_DOCUMENT: String
      get() = "query MlsContactsFiltered(${"$"}agentId: ID!, ${"$"}cursor: String, ${"$"}mlsUsername: String, ${"$"}mlsPassword: String) { contacts(agentId: ${"$"}agentId, after: ${"$"}cursor, mlsUsername: ${"$"}mlsUsername, mlsPassword: ${"$"}mlsPassword) { connection { pageInfo { hasNextPage endCursor } edges { contact { $CONTACT_FIELDS } } } } }"

    const val OPERATION_NAME: String = "MlsContactsFiltered"
  }
}
