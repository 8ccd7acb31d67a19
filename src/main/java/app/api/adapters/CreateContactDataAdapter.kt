package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.Adapters
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixMutation
import json.JsonWriter

object CreateContactDataAdapter : Adapter<MatrixMutation.CreateContactData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixMutation.CreateContactData {
    // Left null if the response has no createContact key; no !! check follows, so absence is
    // tolerated
    var createContact: MatrixMutation.CreateContact? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> createContact =
            Adapters.b(Adapters.obj(CreateContactAdapter)).fromJson(reader,
            customScalarAdapters)
        else -> break
      }
    }
    return MatrixMutation.CreateContactData(
      createContact = createContact
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixMutation.CreateContactData
  ) {
    // The createContact name is always written, even when the value is null
    writer.name("createContact")
    Adapters.b(Adapters.obj(CreateContactAdapter)).toJson(writer,
        customScalarAdapters, value.createContact)
  }

  private val RESPONSE_NAMES: List<String> = listOf("createContact")
}
