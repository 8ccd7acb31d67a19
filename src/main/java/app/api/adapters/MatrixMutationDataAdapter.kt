/*
 * Converts MatrixMutation.MatrixMutationData to and from one JSON object that combines __typename
 * with the fields read by SyncResultAdapter. fromJson reads __typename, rewinds, then hands the
 * whole object to SyncResultAdapter. toJson writes __typename first and lets SyncResultAdapter add
 * its fields to the same object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixMutation
import fragment.SyncResultAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object MatrixMutationDataAdapter : Adapter<MatrixMutation.MatrixMutationData> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixMutation.MatrixMutationData {
    var __typename: String? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // Re-read the same object so the fragment adapter sees every field
    reader.rewind()
    // If __typename was not the first name in the object, it stays null and the !! below throws
    // NullPointerException even though SyncResultAdapter succeeded.
    val syncResult = SyncResultAdapter.fromJson(reader, customScalarAdapters)
    return MatrixMutation.MatrixMutationData(
      __typename = __typename!!,
      syncResult = syncResult
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixMutation.MatrixMutationData
  ) {
    writer.name("__typename")
    StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
    SyncResultAdapter.toJson(writer, customScalarAdapters, value.syncResult)
  }

  private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
