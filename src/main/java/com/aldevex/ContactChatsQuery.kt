/*
 * Builds the ContactChats operation: serializeVariables writes contactId plus whichever paragon
 * credentials are Present, and the shared ContactDetailsAdapter turns the reply's contact object
 * into a ContactDetails wrapped in Data. The selection comes from CONTACT_DETAIL_FIELDS, so the
 * contact has the same shape as ContactQuery's while the query also takes the two credential
 * arguments.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * Reads one contact by id with its chats; the paragon credentials are sent only when present.
 */
data class ContactChatsQuery(
  val contactId: String,
  val paragonUsername: Optional<String?> = Optional.Absent,
  val paragonPassword: Optional<String?> = Optional.Absent,
) : Query<ContactChatsQuery.Data> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // Absent credentials are left out of the variables entirely, while Present(null) is written as
    // an explicit JSON null.
    writer.writeContactVariables(contactId, "paragonUsername" to paragonUsername, "paragonPassword" to paragonPassword)
  }

  /**
   * ::Data builds the result from the parsed contact, and the lambda reads the contact back out of
   * Data when the adapter serializes it.
   */
  override fun adapter(): Adapter<Data> = ContactDetailsAdapter(::Data) { it.contact }

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  companion object {
    /** The sha256 of the operation's document, as hex. */
    const val OPERATION_ID: String =
        "1e8e69fab1630833d77444842f9cf03fd1c66085ac30026ebe3fb277b10bd36c"

    val OPERATION_DOCUMENT: String
      get() = "query ContactChats(${'$'}contactId: ID!, ${'$'}paragonUsername: String, ${'$'}paragonPassword: String) { contact(id: ${'$'}contactId, paragonUsername: ${'$'}paragonUsername, paragonPassword: ${'$'}paragonPassword) { __typename $CONTACT_DETAIL_FIELDS } }"

    const val OPERATION_NAME: String = "ContactChats"
  }

  data class Data(val contact: ContactDetails?) : Query.Data {
    fun contact(): ContactDetails? = contact
  }
}
