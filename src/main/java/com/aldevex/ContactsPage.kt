/*
 * Defines the paged-contacts reply and the helpers its three queries share. ContactsPageAdapter
 * reads the Apollo reply generically with AnyAdapter, writes it out as JSON text and decodes that
 * with kotlinx.serialization into ContactsPage. The @Serializable classes and model.Contact
 * therefore decide what is read, and writing runs the same path in reverse. writeContactsVariables
 * and contactsRootField give each query the same variables and root field.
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import model.Contact
import okio.Buffer

/**
 * The reply shared by AgentContactsQuery, MlsContactsQuery and MlsContactsFilteredQuery:
 * one page of contacts and where the next page starts.
 */
@Serializable
data class ContactsPage(val contacts: Contacts?) : Query.Data {
  @Serializable
  data class Contacts(val connection: Connection?)

  @Serializable
  data class Connection(val pageInfo: PageInfo?, val edges: List<Edge?>?)

  /**
   * endCursor is the value a query's cursor variable takes, passed as the after argument, to
   * request the following page.
   */
  @Serializable
  data class PageInfo(val hasNextPage: Boolean?, val endCursor: String?)

  @Serializable
  data class Edge(val contact: Contact?)
}

/** Reads the page through kotlinx.serialization, so the model classes are the only schema. */
object ContactsPageAdapter : Adapter<ContactsPage> {
  /**
   * ignoreUnknownKeys lets replies carry fields the classes do not declare, such as __typename.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ContactsPage {
    // The whole data object goes from the reader to plain values and then to JSON text, the form
    // that decodeFromString takes.
    val text = buildJsonString { AnyAdapter.toJson(this, customScalarAdapters, AnyAdapter.fromJson(reader, customScalarAdapters)) }
    return json.decodeFromString(ContactsPage.serializer(), text)
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: ContactsPage) {
    val text = json.encodeToString(ContactsPage.serializer(), value)
    // The reverse path: encode to text, parse that back into plain values, then write them through
    // the Apollo writer.
    AnyAdapter.toJson(writer, customScalarAdapters, AnyAdapter.fromJson(BufferedSourceJsonReader(Buffer().writeUtf8(text)), customScalarAdapters))
  }
}

/**
 * Selection for each edge's contact; it is the same text as CONTACT_DETAIL_FIELDS.
 */
internal const val CONTACT_FIELDS =
  "id serverId firstName lastName phone note flag emails phoneNumbers chats { postId } sourceTypes tags"

/**
 * Root field named data on type Query, used by all three page queries.
 */
internal fun contactsRootField(): CompiledField =
  CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

/** Writes the query variables, leaving out the absent optional ones. */
internal fun JsonWriter.writeContactsVariables(agentId: String, vararg optionals: Pair<String, Optional<String?>>) {
  name("agentId").value(agentId)
  for ((key, optional) in optionals) {
    if (optional is Optional.Present) {
      name(key)
      val value = optional.value
      if (value == null) nullValue() else value(value)
    }
  }
}
