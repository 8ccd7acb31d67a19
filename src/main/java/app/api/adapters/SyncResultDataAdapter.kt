/*
 * Reads and writes MatrixLoginMutation.SyncResultData, a __typename plus a SyncResultAdapter
 * result taken from the same JSON object. It follows the same steps as MatrixMutationDataAdapter
 * but for the login mutation's type. ContactSyncResponseAdapter calls it through obj(true), which
 * buffers the object so rewind can return to its start.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixLoginMutation
import fragment.SyncResultAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object SyncResultDataAdapter : Adapter<MatrixLoginMutation.SyncResultData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixLoginMutation.SyncResultData {
    var __typename: String? = null
    while (true) {
      // Index 0 is __typename; -1, for any other name or the end of the object, breaks out and
      // leaves the reader inside the object until rewind.
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // Re-read the same object so the fragment adapter sees every field
    reader.rewind()
    val syncResult = SyncResultAdapter.fromJson(reader, customScalarAdapters)
    return MatrixLoginMutation.SyncResultData(
      __typename = __typename!!,
      syncResult = syncResult
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixLoginMutation.SyncResultData
  ) {
    writer.name("__typename")
    StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
    SyncResultAdapter.toJson(writer, customScalarAdapters, value.syncResult)
  }

  private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
