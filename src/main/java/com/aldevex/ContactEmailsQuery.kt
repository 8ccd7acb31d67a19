/*
 * Defines the ContactEmails query, which fetches one contact by id through the Contact fragment:
 * id, names, note, phone and emails. The query passes itself to ContactIdInputAdapter, which
 * writes contactId and the paragon credentials. ContactWrapperAdapter reads the reply into Data,
 * whose Contact pairs __typename with a fragment.Contact. The document text is held in
 * OPERATION_DOCUMENT, and OPERATION_ID and OPERATION_NAME identify it.
 */
package com.aldevex

import app.api.adapters.ContactIdInputAdapter
import app.api.adapters.ContactWrapperAdapter
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Reads one contact by id; the paragon credentials are sent only when present.
 */
data class ContactEmailsQuery(
  val contactId: String,
  val paragonUsername: Optional<String?> = Optional.Absent,
  val paragonPassword: Optional<String?> = Optional.Absent,
) : Query<ContactEmailsQuery.Data> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // The whole query object is handed over, so the adapter takes contactId and both Optional
    // credentials from it.
    ContactIdInputAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() wraps ContactWrapperAdapter as Apollo's object adapter for Data.
   */
  override fun adapter(): Adapter<Data> = ContactWrapperAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "8780cfbfe223de075e878cf8dd885046d1d6dc8399dd45ee746eaa756930daf6"

    val OPERATION_DOCUMENT: String
      get() = "query ContactEmails(${'$'}contactId: ID!, ${'$'}paragonUsername: String, ${'$'}paragonPassword: String) { contact(id: ${'$'}contactId, paragonUsername: ${'$'}paragonUsername, paragonPassword: ${'$'}paragonPassword) { __typename ...Contact } } fragment Contact on Contact { id firstName lastName note phone emails }"

    const val OPERATION_NAME: String = "ContactEmails"
  }

  data class Data(
    val contact: Contact?
  ) : Query.Data {
    /** The call form the contact screens use. */
    fun contact(): Contact? = contact
  }

  /**
   * Pairs the reply's __typename with the fragment's fields.
   */
  data class Contact(
    val __typename: String,
    val fields: fragment.Contact
  )
}
