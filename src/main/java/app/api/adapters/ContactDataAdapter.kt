/*
 * Reads and writes ContactInput.ContactData as one flat JSON object made of __typename plus the
 * fields handled by ContactDataFieldsAdapter. fromJson picks up __typename, rewinds, and lets the
 * fragment adapter read the whole object again. toJson writes __typename first, then lets the
 * fragment adapter add its fields to the same object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactInput
import fragment.ContactDataFieldsAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object ContactDataAdapter : Adapter<ContactInput.ContactData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactInput.ContactData {
    var __typename: String? = null
    while (true) {
      // The loop stops at the first name other than __typename or at the object's end, so
      // __typename is only captured when it comes first; otherwise the !! below throws.
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // Re-read the same object so the fragment adapter sees every field
    reader.rewind()
    val fields = ContactDataFieldsAdapter.fromJson(reader, customScalarAdapters)
    return ContactInput.ContactData(
      __typename = __typename!!,
      fields = fields
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactInput.ContactData
  ) {
    writer.name("__typename")
    StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
    ContactDataFieldsAdapter.toJson(writer, customScalarAdapters, value.fields)
  }

  private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
