/*
 * Reads and writes AgentListQuery.Agent, whose only field is a required contacts object handled by
 * ListPayloadAdapter.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.AgentListQuery.Agent
import com.aldevex.AgentListQuery.ListPayload
import com.apollographql.apollo3.api.json.JsonWriter

object ContactsResponseAdapter : Adapter<Agent> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Agent {
    var contacts: ListPayload? = null
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        // obj() here is unbuffered, and with no nullable() wrapper a JSON null for contacts is not
        // turned into null.
        0 -> contacts = ListPayloadAdapter.obj().fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // A response without contacts fails here rather than producing an Agent
    return Agent(
      contacts = contacts!!
    )
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: Agent
  ) {
    // obj() supplies the braces around ListPayloadAdapter's fields.
    writer.name("contacts")
    ListPayloadAdapter.obj().toJson(writer, customScalarAdapters, value.contacts)
  }

  private val RESPONSE_NAMES: List<String> = listOf("contacts")
}
