/*
 * Maps AgentWrapper to and from an object with one nullable "agent" field, handing that field to
 * AccountDataAdapter. AccountDataAdapter in turn passes its "account" field to
 * NotificationPreferencesAdapter, so control moves down that chain one nested object at a time.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.NotificationPreferencesQuery.AccountData
import com.aldevex.NotificationPreferencesQuery.AgentWrapper

object AgentWrapperAdapter : Adapter<AgentWrapper> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AgentWrapper {
      var agent: AccountData? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          0 -> agent = AccountDataAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return AgentWrapper(
        agent = agent
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: AgentWrapper
    ) {
      writer.name("agent")
      // When value.agent is null, the key is still written, with a null value.
      AccountDataAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.agent)
    }

    private val RESPONSE_NAMES: List<String> = listOf("agent")
}
