/*
 * Reads UpdateContactMutation.ProfileFields in two passes over one object. The loop captures
 * "__typename", then reader.rewind() restarts the object so ContactAdapter can read the Contact
 * fragment from its first field. The rewind needs a buffered reader, so the enclosing adapter has
 * to wrap this one with obj(true).
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.UpdateContactMutation.ProfileFields
import fragment.Contact
import fragment.ContactAdapter

object ProfileFieldsAdapter : Adapter<ProfileFields> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ProfileFields {
      var __typename: String? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      reader.rewind()
      val _contact: Contact = ContactAdapter.fromJson(reader,
          customScalarAdapters)
      // Throws NullPointerException when the object had no "__typename" key.
      return ProfileFields(
        __typename = __typename!!,
        contact = _contact
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: ProfileFields
    ) {
      writer.name("__typename")
      StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
      // The Contact fields follow __typename inside the same JSON object.
      ContactAdapter.toJson(writer, customScalarAdapters, value.contact)
    }

    private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
