/*
 * Reads and writes the SyncResult fragment, a required success flag and an optional message,
 * inside an object the caller has opened. While reading, the flag is held as Boolean? so that an
 * absent flag can be told apart from false.
 */
package fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.BooleanAdapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * The GraphQL fragment SyncResult: `fragment SyncResult on SyncResult { success message }`.
 */
data class SyncResult(
  val success: Boolean,
  val message: String?,
)

object SyncResultAdapter : Adapter<SyncResult> {
  private val RESPONSE_NAMES: List<String> = listOf("success", "message")

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): SyncResult {
    var success: Boolean? = null
    var message: String? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> success = BooleanAdapter.fromJson(reader, customScalarAdapters)
        1 -> message = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // When no "success" name came up, success is still null and the !! throws instead of
    // defaulting to false; a missing message stays null.
    return SyncResult(success!!, message)
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: SyncResult) {
    writer.name("success")
    BooleanAdapter.toJson(writer, customScalarAdapters, value.success)
    writer.name("message")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.message)
  }
}
