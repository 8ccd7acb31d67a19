/*
 * Holds an agent's id, name and email, with an Apollo adapter that reads and writes them as JSON.
 * fromJson keeps asking the reader for the next known field and parses each with the matching
 * adapter. toJson writes the three fields in a fixed order.
 */
package fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * The GraphQL fragment AgentFragment: `fragment AgentFragment on Agent { id name email }`.
 */
data class AgentFragment(
  val id: String,
  val name: String?,
  val email: String?,
)

object AgentFragmentAdapter : Adapter<AgentFragment> {
  private val RESPONSE_NAMES: List<String> = listOf("id", "name", "email")

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AgentFragment {
    var id: String? = null
    var name: String? = null
    var email: String? = null
    while (true) {
      // selectName gives the index in RESPONSE_NAMES of the next field; any other result ends the
      // loop.
      when (reader.selectName(RESPONSE_NAMES)) {
        // Fields may arrive in any order; a repeated name overwrites the earlier value.
        0 -> id = StringAdapter.fromJson(reader, customScalarAdapters)
        1 -> name = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        2 -> email = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // id is required: if it never arrived, the !! throws a NullPointerException.
    return AgentFragment(id!!, name, email)
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: AgentFragment) {
    // Each value follows its name; a null name or email is written as JSON null.
    writer.name("id")
    StringAdapter.toJson(writer, customScalarAdapters, value.id)
    writer.name("name")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.name)
    writer.name("email")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.email)
  }
}
