package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.Adapters
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.contacts.ContactsData
import com.aldevex.contacts.ListPayload
import json.JsonWriter

object ContactsResponseAdapter : Adapter<ContactsData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ContactsData {
    // Unlike the other wrappers, contacts is required: the !! below throws if the key is missing
    var contacts: ListPayload? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> contacts = Adapters.obj(ListPayloadAdapter).fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // A response without contacts fails here rather than producing a ContactsData
    return ContactsData(
      contacts = contacts!!
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactsData
  ) {
    writer.name("contacts")
    Adapters.obj(ListPayloadAdapter).toJson(writer, customScalarAdapters, value.contacts)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contacts")
}
