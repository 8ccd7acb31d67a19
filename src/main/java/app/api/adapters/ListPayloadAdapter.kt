/*
 * Parses and writes AgentListQuery.ListPayload, whose "list" field is a nullable JSON array of
 * nullable agent objects, each read by AgentFieldsAdapter.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.AgentListQuery

object ListPayloadAdapter : Adapter<AgentListQuery.ListPayload> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AgentListQuery.ListPayload {
      var list: List<AgentListQuery.AgentFields?>? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // The wrappers apply from the inside out: obj(true) buffers each agent object so
          // AgentFieldsAdapter can rewind it, nullable() allows null elements, list() reads the
          // array, and the outer nullable() allows a null list. For example, [{...}, null] gives
          // two entries, the second null.
          0 -> list = AgentFieldsAdapter.obj(true).nullable().list().nullable().fromJson(reader,
              customScalarAdapters)
          else -> break
        }
      }
      return AgentListQuery.ListPayload(
        list = list
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: AgentListQuery.ListPayload
    ) {
      writer.name("list")
      AgentFieldsAdapter.obj(true).nullable().list().nullable().toJson(writer,
          customScalarAdapters, value.list)
    }

    private val RESPONSE_NAMES: List<String> = listOf("list")
}
