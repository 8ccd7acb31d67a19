/*
 * Defines the Contact query and the shared pieces that ContactChatsQuery also uses:
 * CONTACT_DETAIL_FIELDS, ContactDetails, ContactDetailsAdapter and writeContactVariables.
 * ContactDetailsAdapter does not parse field by field; it reads the reply generically with
 * AnyAdapter, turns the contact map back into JSON text and decodes that with
 * kotlinx.serialization into model.Contact. The selection in CONTACT_DETAIL_FIELDS must therefore
 * supply what model.Contact's serializer needs. Writing runs the other way: model.Contact becomes
 * a JsonObject, __typename is added, and the result goes back through AnyAdapter into the Apollo
 * writer.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.BufferedSourceJsonReader
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.json.buildJsonString
import com.apollographql.apollo3.api.json.writeAny
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okio.Buffer

/**
 * Reads one contact by id with every field the contact screen shows.
 */
data class ContactQuery(
  val contactId: String
) : Query<ContactQuery.Data> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // contactId is the only variable, and it is always written.
    writer.name("contactId").value(contactId)
  }

  override fun adapter(): Adapter<Data> = ContactDetailsAdapter(::Data) { it.contact }

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  companion object {
    /** The sha256 of the operation's document, as hex. */
    const val OPERATION_ID: String =
        "b28c1aaacb1584d228c3dcdf7d01ef8e2933107821f589fc292979c54fb15707"

    val OPERATION_DOCUMENT: String
      get() = "query Contact(${'$'}contactId: ID!) { contact(id: ${'$'}contactId) { __typename $CONTACT_DETAIL_FIELDS } }"

    const val OPERATION_NAME: String = "Contact"
  }

  data class Data(val contact: ContactDetails?) : Query.Data {
    fun contact(): ContactDetails? = contact
  }
}

/**
 * Shared selection text placed after __typename in ContactQuery and ContactChatsQuery; chats is an
 * object field, so it carries its own { postId } selection.
 */
internal const val CONTACT_DETAIL_FIELDS =
  "id serverId firstName lastName phone note flag emails phoneNumbers chats { postId } sourceTypes tags"

/** The contact of a contact query: its type name and the app's contact. */
data class ContactDetails(val __typename: String, val details: model.Contact) {
  fun details(): model.Contact = details
}

/** Reads {"contact": {...}} into the query's Data through the app contact's serializer. */
internal class ContactDetailsAdapter<D : Query.Data>(
  private val wrap: (ContactDetails?) -> D,
  private val unwrap: (D) -> ContactDetails?
) : Adapter<D> {
  /**
   * ignoreUnknownKeys lets the decoder skip __typename and any other field that model.Contact does
   * not declare.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): D {
    // AnyAdapter yields plain Maps, Lists and scalars for the whole data object.
    val data = AnyAdapter.fromJson(reader, customScalarAdapters) as Map<*, *>
    // A missing or null contact key returns wrap(null) without calling the decoder.
    val contact = data["contact"] as Map<*, *>? ?: return wrap(null)
    // buildJsonString turns the map back into JSON text, the form that decodeFromString takes.
    val text = buildJsonString { writeAny(contact) }
    return wrap(ContactDetails(contact["__typename"] as String, json.decodeFromString(model.Contact.serializer(), text)))
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: D) {
    val contact = unwrap(value)?.let {
      // jsonObject requires the encoded contact to be a JSON object, which is what a class
      // serializer produces.
      val fields = json.encodeToJsonElement(model.Contact.serializer(), it.details).jsonObject
      // __typename is added after the encoded fields, so it replaces any key of the same name from
      // the encoding.
      val text = JsonObject(fields + ("__typename" to JsonPrimitive(it.__typename))).toString()
      // The text is parsed back into plain values so that writeAny can emit them through the
      // Apollo writer.
      AnyAdapter.fromJson(BufferedSourceJsonReader(Buffer().writeUtf8(text)), customScalarAdapters)
    }
    // A null contact is written as {"contact": null}.
    writer.writeAny(mapOf("contact" to contact))
  }
}

/** Writes contactId and the paragon credentials that are present. */
internal fun JsonWriter.writeContactVariables(contactId: String, vararg optionals: Pair<String, Optional<String?>>) {
  name("contactId").value(contactId)
  for ((key, optional) in optionals) {
    if (optional is Optional.Present) {
      name(key)
      optional.value?.let { value(it) } ?: nullValue()
    }
  }
}
