/*
 * Describes a paged contacts query for Apollo. Its variables are the agent id and an optional
 * cursor, and the response is read through ContactsPageAdapter. The document asks for pageInfo
 * with hasNextPage and endCursor beside the contacts. To get the next page, pass the last
 * endCursor as cursor. The default cursor is Optional.Absent.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * One page of the agent's contacts; flag marks contacts the agent hid.
 */
data class AgentContactsQuery(
  val agentId: String,
  val cursor: Optional<String?> = Optional.Absent
) : Query<ContactsPage> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    writer.writeContactsVariables(agentId, "cursor" to cursor)
  }

  override fun adapter(): Adapter<ContactsPage> = ContactsPageAdapter

  override fun rootField(): CompiledField = contactsRootField()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "25c68b13df1e44e52af4512ebbedcdaceb3235115a42af73711e815c8f9349ee"

    val OPERATION_DOCUMENT: String
      get() = "query AgentContacts(${"$"}agentId: ID!, ${"$"}cursor: String) { contacts(agentId: ${"$"}agentId, after: ${"$"}cursor) { connection { pageInfo { hasNextPage endCursor } edges { contact { $CONTACT_FIELDS } } } } }"

    const val OPERATION_NAME: String = "AgentContacts"
  }
}
