/*
 * Reads and writes a contact result whose JSON object holds "__typename" next to the fields of the
 * Contact fragment. fromJson first scans the object for "__typename", then rewinds and hands the
 * whole object to ContactAdapter. toJson writes the type name and the fragment's fields into the
 * same object, so the writer must already be inside an open object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.CreateContactMutation
import fragment.Contact
import fragment.ContactAdapter

/**
 * Pairs "__typename" with the Contact fragment read from the same JSON object.
 */
object CreateContactFieldsAdapter : Adapter<CreateContactMutation.ContactFields> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): CreateContactMutation.ContactFields {
      var __typename: String? = null
      // The loop runs until selectName gives an index outside RESPONSE_NAMES. With one name, only
      // 0 is kept.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // Index 0 is the position of "__typename" in RESPONSE_NAMES. Reordering that list
          // changes which branch runs.
          0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // The reader restarts at the object's first field so ContactAdapter sees every field. This
      // needs a buffered reader, such as the one obj(true) gives.
      reader.rewind()
      val _contact: Contact = ContactAdapter.fromJson(reader,
          customScalarAdapters)
      // Throws NullPointerException if the object carried no "__typename".
      return CreateContactMutation.ContactFields(
        __typename = __typename!!,
        contact = _contact
      )
    }

    /**
     * Opens no object of its own, so it has to be called where an object is already open.
     */
    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: CreateContactMutation.ContactFields
    ) {
      writer.name("__typename")
      StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
      // No new object is opened, so the fragment's fields land beside "__typename".
      ContactAdapter.toJson(writer, customScalarAdapters, value.contact)
    }

    private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
