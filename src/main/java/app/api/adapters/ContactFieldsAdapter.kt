/*
 * Converts ContactEmailsQuery.Contact to and from one JSON object whose __typename is read here
 * and whose other fields belong to ContactAdapter. Reading makes two passes over the same object,
 * joined by rewind. Writing puts __typename first and lets ContactAdapter append its fields
 * without opening a new object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactEmailsQuery
import fragment.ContactAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object ContactFieldsAdapter : Adapter<ContactEmailsQuery.Contact> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactEmailsQuery.Contact {
    var __typename: String? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // Re-read the same object so the fragment adapter sees every field
    reader.rewind()
    // The rewind above only works on a reader that can replay the object, such as the buffered one
    // obj(true) supplies in ContactWrapperAdapter.
    val fields = ContactAdapter.fromJson(reader, customScalarAdapters)
    return ContactEmailsQuery.Contact(
      __typename = __typename!!,
      fields = fields
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactEmailsQuery.Contact
  ) {
    writer.name("__typename")
    StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
    ContactAdapter.toJson(writer, customScalarAdapters, value.fields)
  }

  private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
