/*
 * Maps the update-contact response object, passing its "updateContact" field to
 * UpdateContactResultAdapter and storing the result as a nullable UpdateContactResult. Reading
 * ends once selectName matches no name in RESPONSE_NAMES. A missing key and an explicit JSON null
 * both give null, and toJson then writes the key with null.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.UpdateContactMutation.UpdateContactPayload
import com.aldevex.UpdateContactMutation.UpdateContactResult

object UpdateContactAdapter : Adapter<UpdateContactPayload> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        UpdateContactPayload {
      var updateContact: UpdateContactResult? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // obj() wraps the nested object, and nullable() turns a JSON null into a null result
          // instead of passing it to UpdateContactResultAdapter.
          0 -> updateContact = UpdateContactResultAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return UpdateContactPayload(
        updateContact = updateContact
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: UpdateContactPayload
    ) {
      writer.name("updateContact")
      UpdateContactResultAdapter.obj().nullable().toJson(writer, customScalarAdapters,
          value.updateContact)
    }

    /**
     * The position of "updateContact" in this list fixes the index 0 that fromJson matches on.
     */
    private val RESPONSE_NAMES: List<String> = listOf("updateContact")
}
