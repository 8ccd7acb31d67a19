/*
 * Maps MatrixLoginMutation.ContactSyncResponse to and from a JSON object with two nullable
 * children: contact, handled by ContactSyncResultAdapter, and syncResult, handled by
 * SyncResultDataAdapter. Each child is wrapped in obj(true), so it is read from a buffered copy,
 * which SyncResultDataAdapter needs because it rewinds.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.CreateContactMutation
import com.aldevex.MatrixLoginMutation
import com.apollographql.apollo3.api.json.JsonWriter

object ContactSyncResponseAdapter : Adapter<MatrixLoginMutation.ContactSyncResponse> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixLoginMutation.ContactSyncResponse {
    var contact: CreateContactMutation.ContactSyncPayload? = null
    var syncResult: MatrixLoginMutation.SyncResultData? = null
    // Fields may come in either order; a name not in RESPONSE_NAMES or the object's end stops the
    // loop, and a field never seen stays null instead of failing.
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> contact = ContactSyncResultAdapter.obj(true).nullable().fromJson(reader,
            customScalarAdapters)
        1 -> syncResult = SyncResultDataAdapter.obj(true).nullable().fromJson(reader,
            customScalarAdapters)
        else -> break
      }
    }
    return MatrixLoginMutation.ContactSyncResponse(
      contact = contact,
      syncResult = syncResult
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixLoginMutation.ContactSyncResponse
  ) {
    // Both keys are always written, and nullable() writes JSON null for a null value.
    writer.name("contact")
    ContactSyncResultAdapter.obj(true).nullable().toJson(writer,
        customScalarAdapters, value.contact)
    writer.name("syncResult")
    SyncResultDataAdapter.obj(true).nullable().toJson(writer, customScalarAdapters,
        value.syncResult)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contact", "syncResult")
}
