/*
 * Maps CreateContactMutation.SyncResult, whose JSON object carries "__typename" beside the fields
 * of the SyncResult fragment. fromJson reads the type name, rewinds, and lets
 * fragment.SyncResultAdapter read the same object from its start. toJson writes both parts into
 * the one object that is already open.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.CreateContactMutation

/**
 * Pairs "__typename" with the SyncResult fragment read from the same JSON object.
 */
object SyncResultAdapter : Adapter<CreateContactMutation.SyncResult> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateContactMutation.SyncResult {
      var __typename: String? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // Needs the buffered reader that obj(true) gives.
      reader.rewind()
      // The name is written in full because this object and the fragment's adapter are both called
      // SyncResultAdapter.
      val syncResult = fragment.SyncResultAdapter.fromJson(reader, customScalarAdapters)
      // If the object had no "__typename", the !! below throws NullPointerException.
      return CreateContactMutation.SyncResult(
        __typename = __typename!!,
        syncResult = syncResult
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: CreateContactMutation.SyncResult
    ) {
      writer.name("__typename")
      StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
      fragment.SyncResultAdapter.toJson(writer, customScalarAdapters, value.syncResult)
    }

    private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
