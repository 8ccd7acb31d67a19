/*
 * Maps the ContactFields fragment, five nullable strings, to and from JSON with
 * NullableStringAdapter for every field, indexing by position instead of naming each field.
 * Because every field is optional, a name that never appears simply leaves null.
 */
package fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/**
 * The GraphQL fragment ContactFields:
 * `fragment ContactFields on Contact { id firstName lastName companyName email }`.
 */
data class ContactFields(
  val id: String?,
  val firstName: String?,
  val lastName: String?,
  val companyName: String?,
  val email: String?,
)

/**
 * Reads and writes the ContactFields fragment inside the object already open.
 */
object ContactDataFieldsAdapter : Adapter<ContactFields> {
  private val RESPONSE_NAMES: List<String> =
      listOf("id", "firstName", "lastName", "companyName", "email")

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ContactFields {
    // There is one slot per response name, all null at the start; for example "companyName" fills
    // values[3], so the constructor arguments below must follow RESPONSE_NAMES order.
    val values = arrayOfNulls<String>(RESPONSE_NAMES.size)
    while (true) {
      val index = reader.selectName(RESPONSE_NAMES)
      if (index == -1) break
      values[index] = NullableStringAdapter.fromJson(reader, customScalarAdapters)
    }
    return ContactFields(values[0], values[1], values[2], values[3], values[4])
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: ContactFields) {
    // This list must keep RESPONSE_NAMES order, since element i is written under
    // RESPONSE_NAMES[i].
    listOf(value.id, value.firstName, value.lastName, value.companyName, value.email)
        .forEachIndexed { i, v ->
          writer.name(RESPONSE_NAMES[i])
          NullableStringAdapter.toJson(writer, customScalarAdapters, v)
        }
  }
}
