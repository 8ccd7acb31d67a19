/*
 * Writes a ContactInput as JSON fields: agentId and sourceType always, then refId, paragonUsername
 * and paragonPassword only when they are set. Reading is refused.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.present
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.ContactInput
import com.apollographql.apollo3.api.json.JsonWriter

object ContactInputAdapter : Adapter<ContactInput> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactInput {
    // Any attempt to read this input type throws IllegalStateException through error().
    error("Input type used in output position")
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: ContactInput
  ) {
    // The two required fields come first and go through StringAdapter, which takes a non-null
    // String; the order of calls here is the order of keys in the output.
    writer.name("agentId")
    StringAdapter.toJson(writer, customScalarAdapters, value.agentId)
    writer.name("sourceType")
    StringAdapter.toJson(writer, customScalarAdapters, value.sourceType)
    // For example, refId = Optional.Absent emits nothing, Optional.Present("r1") emits "refId":
    // "r1", and Optional.Present(null) emits "refId": null.
    if (value.refId is Optional.Present) {
      writer.name("refId")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.refId)
    }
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
