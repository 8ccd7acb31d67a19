package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.Adapters
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactEmailsQuery
import json.JsonWriter

object ContactWrapperAdapter : Adapter<ContactEmailsQuery.Data> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactEmailsQuery.Data {
    // contact stays null if the key never appears; no check follows, so a missing contact is
    // returned as null
    var contact: ContactEmailsQuery.Contact? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        // The true passed to Adapters.obj is passed in toJson as well; ContactFieldsAdapter
        // re-reads the object it is given
        0 -> contact = Adapters.b(Adapters.obj(ContactFieldsAdapter, true)).fromJson(reader,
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
    writer.name("contact")
    Adapters.b(Adapters.obj(ContactFieldsAdapter, true)).toJson(writer, customScalarAdapters,
        value.contact)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contact")
}
