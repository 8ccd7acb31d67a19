/*
 * Reads the Profile fragment's id and name from the object the reader is in and writes them into
 * an open object, the same way as the other fragment adapters. A missing name stays null, while a
 * missing id makes fromJson throw at the !! when it builds the Profile.
 */
package fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * The GraphQL fragment Profile: `fragment Profile on Profile { id name }`.
 */
data class Profile(
  val id: String,
  val name: String?,
)

object ProfileAdapter : Adapter<Profile> {
  private val RESPONSE_NAMES: List<String> = listOf("id", "name")

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Profile {
    var id: String? = null
    var name: String? = null
    // Indices 0 and 1 follow RESPONSE_NAMES; any other result ends the loop.
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> id = StringAdapter.fromJson(reader, customScalarAdapters)
        1 -> name = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    return Profile(id!!, name)
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Profile) {
    writer.name("id")
    StringAdapter.toJson(writer, customScalarAdapters, value.id)
    writer.name("name")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.name)
  }
}
