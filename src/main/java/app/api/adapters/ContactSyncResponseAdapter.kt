package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.Adapters
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixLoginMutation
import json.JsonWriter

object ContactSyncResponseAdapter : Adapter<MatrixLoginMutation.ContactSyncResponse> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixLoginMutation.ContactSyncResponse {
    // Both fields stay null when their key is absent, and keys may arrive in either order since
    // selectName returns the matching index
    var contact: MatrixLoginMutation.ContactSyncResult? = null
    var syncResult: MatrixLoginMutation.SyncResultData? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> contact = Adapters.b(Adapters.obj(ContactSyncResultAdapter, true)).fromJson(reader,
            customScalarAdapters)
        // SyncResultDataAdapter re-reads the object it receives; the true passed here matches the
        // one in toJson
        1 -> syncResult = Adapters.b(Adapters.obj(SyncResultDataAdapter, true)).fromJson(reader,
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
    // Both keys are written even when their values are null
    writer.name("contact")
    Adapters.b(Adapters.obj(ContactSyncResultAdapter, true)).toJson(writer,
        customScalarAdapters, value.contact)
    writer.name("syncResult")
    Adapters.b(Adapters.obj(SyncResultDataAdapter, true)).toJson(writer, customScalarAdapters,
        value.syncResult)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contact", "syncResult")
}
