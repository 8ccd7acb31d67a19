/*
 * Handles MatrixMutation.CreateContactData, whose single nullable createContact field is read and
 * written through ContactSyncResultAdapter wrapped in obj() and nullable().
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.CreateContactMutation
import com.aldevex.MatrixMutation
import com.apollographql.apollo3.api.json.JsonWriter

object CreateContactDataAdapter : Adapter<MatrixMutation.CreateContactData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixMutation.CreateContactData {
    var createContact: CreateContactMutation.ContactSyncPayload? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        // Unlike in ContactSyncResponseAdapter, obj() is unbuffered here, so
        // ContactSyncResultAdapter reads the payload straight from the stream; a missing key and a
        // JSON null both leave createContact null.
        0 -> createContact =
            ContactSyncResultAdapter.obj().nullable().fromJson(reader,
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
    // The key is written even when createContact is null, producing createContact: null.
    writer.name("createContact")
    ContactSyncResultAdapter.obj().nullable().toJson(writer,
        customScalarAdapters, value.createContact)
  }

  private val RESPONSE_NAMES: List<String> = listOf("createContact")
}
