/*
 * Serializes the variables of ContactEmailsQuery, a required contactId and two optional strings,
 * and can only write them, never read them.
 */
package app.api.adapters

import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.present
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactEmailsQuery
import com.apollographql.apollo3.api.json.JsonWriter

object ContactIdInputAdapter : Adapter<ContactEmailsQuery> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactEmailsQuery {
    // Reading these variables back throws IllegalStateException through error().
    error("Input type used in output position")
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactEmailsQuery
  ) {
    // Names are written without beginObject, so the caller must already have opened the enclosing
    // object.
    writer.name("contactId")
    StringAdapter.toJson(writer, customScalarAdapters, value.contactId)
    // Optional.Absent leaves the key out entirely, while Optional.Present(null) writes an explicit
    // paragonUsername: null.
    if (value.paragonUsername is Optional.Present) {
      writer.name("paragonUsername")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters,
          value.paragonUsername)
    }
    if (value.paragonPassword is Optional.Present) {
      writer.name("paragonPassword")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters,
          value.paragonPassword)
    }
  }
}
