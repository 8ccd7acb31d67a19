/*
 * Maps one JSON object of the Contact fragment to the Contact data class and back, field by field,
 * using Apollo's built-in scalar adapters. fromJson keeps each known field in a local as its name
 * comes up and builds the object only after the loop ends. toJson writes the six names in a fixed
 * order into an object the caller has already begun. Only id is required: it goes through the
 * non-null StringAdapter, and every other field goes through a nullable adapter.
 */
package fragment

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable

/**
 * The GraphQL fragment Contact: `fragment Contact on Contact { id firstName lastName note phone emails }`.
 */
data class Contact(
  val id: String,
  val firstName: String?,
  val lastName: String?,
  val note: String?,
  val phone: String?,
  val emails: List<String>?,
)

/**
 * Reads the fragment's fields from the object the reader stands in and writes them into the
 * object the writer has open; names it does not know are skipped.
 */
object ContactAdapter : Adapter<Contact> {
  /**
   * The position of each name is the index selectName returns, so it must match the branches in
   * fromJson; a new field needs the same index in both places.
   */
  private val RESPONSE_NAMES: List<String> =
      listOf("id", "firstName", "lastName", "note", "phone", "emails")

  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Contact {
    var id: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var note: String? = null
    var phone: String? = null
    var emails: List<String>? = null
    // Fields may arrive in any order, and a name seen twice keeps its last value; any index
    // outside the list, such as -1, ends the loop.
    while (true) {
      when (reader.selectName(RESPONSE_NAMES)) {
        0 -> id = StringAdapter.fromJson(reader, customScalarAdapters)
        1 -> firstName = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        2 -> lastName = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        3 -> note = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        4 -> phone = NullableStringAdapter.fromJson(reader, customScalarAdapters)
        5 -> emails = StringAdapter.list().nullable().fromJson(reader, customScalarAdapters)
        else -> break
      }
    }
    // The !! throws when the object carried no id
    return Contact(id!!, firstName, lastName, note, phone, emails)
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Contact) {
    writer.name("id")
    StringAdapter.toJson(writer, customScalarAdapters, value.id)
    writer.name("firstName")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.firstName)
    writer.name("lastName")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.lastName)
    writer.name("note")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.note)
    writer.name("phone")
    NullableStringAdapter.toJson(writer, customScalarAdapters, value.phone)
    writer.name("emails")
    StringAdapter.list().nullable().toJson(writer, customScalarAdapters, value.emails)
  }
}
