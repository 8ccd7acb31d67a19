/*
 * Reads and writes AgentListQuery.AgentDataWrapper, whose only field "agent" is parsed by
 * ContactsResponseAdapter as a nullable nested object. fromJson gathers fields until selectName
 * reports a name outside RESPONSE_NAMES and then builds the wrapper. toJson writes "agent"
 * followed by the object, or null.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.AgentListQuery

object AgentDataAdapter : Adapter<AgentListQuery.AgentDataWrapper> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        AgentListQuery.AgentDataWrapper {
      var agent: AgentListQuery.Agent? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // obj() opens and closes the nested object around ContactsResponseAdapter, and
          // nullable() turns a JSON null into a null agent.
          0 -> agent = ContactsResponseAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return AgentListQuery.AgentDataWrapper(
        agent = agent
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: AgentListQuery.AgentDataWrapper
    ) {
      writer.name("agent")
      ContactsResponseAdapter.obj().nullable().toJson(writer, customScalarAdapters,
          value.agent)
    }

    private val RESPONSE_NAMES: List<String> = listOf("agent")
}
