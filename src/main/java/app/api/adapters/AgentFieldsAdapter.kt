/*
 * Reads an agent entry in two passes over the same JSON object. The first pass picks out
 * "__typename"; the reader is then rewound so AgentFragmentAdapter can read the fragment's fields.
 * Because of the rewind, callers must supply a buffered reader, as ListPayloadAdapter does with
 * obj(true).
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.AgentListQuery
import fragment.AgentFragment
import fragment.AgentFragmentAdapter

object AgentFieldsAdapter : Adapter<AgentListQuery.AgentFields> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AgentListQuery.AgentFields {
      var __typename: String? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // AgentFragmentAdapter must start from the object's first field, not from where the
      // __typename loop stopped.
      reader.rewind()
      val _agent: AgentFragment = AgentFragmentAdapter.fromJson(reader,
          customScalarAdapters)
      // __typename!! throws when the object had no "__typename" key.
      return AgentListQuery.AgentFields(
        __typename = __typename!!,
        agent = _agent
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: AgentListQuery.AgentFields
    ) {
      writer.name("__typename")
      StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
      // The fragment's fields go into the same object right after __typename, not into a nested
      // object.
      AgentFragmentAdapter.toJson(writer, customScalarAdapters, value.agent)
    }

    private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
