/*
 * Handles the top-level data of ContactEmailsQuery, a single nullable contact object that
 * ContactFieldsAdapter reads and writes.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactEmailsQuery
import com.apollographql.apollo3.api.json.JsonWriter

object ContactWrapperAdapter : Adapter<ContactEmailsQuery.Data> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactEmailsQuery.Data {
    var contact: ContactEmailsQuery.Contact? = null
    // A contact key missing from the response leaves contact null, and nullable() turns a JSON
    // null into null before ContactFieldsAdapter is reached.
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        // The true passed to obj is passed in toJson as well; ContactFieldsAdapter
        // re-reads the object it is given
        0 -> contact = ContactFieldsAdapter.obj(true).nullable().fromJson(reader,
            customScalarAdapters)
        else -> break
      }
    }
    return ContactEmailsQuery.Data(
      contact = contact
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactEmailsQuery.Data
  ) {
    // The key is always written; nullable() writes JSON null for a null contact, and obj(true)
    // opens and closes the braces around ContactFieldsAdapter's fields.
    writer.name("contact")
    ContactFieldsAdapter.obj(true).nullable().toJson(writer, customScalarAdapters,
        value.contact)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contact")
}
