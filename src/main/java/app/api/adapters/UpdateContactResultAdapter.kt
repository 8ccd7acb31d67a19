/*
 * Reads and writes an update result with two optional members: the JSON field "contact" maps to
 * profileFields, and "profile" maps to profileWrapper. Each member goes through its adapter
 * wrapped by obj(true), which opens the nested object, and by nullable(). So a JSON null or a
 * missing field leaves the member null. toJson always writes both names and writes a null member
 * as JSON null.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.UpdateContactMutation.ProfileFields
import com.aldevex.UpdateContactMutation.ProfileWrapper
import com.aldevex.UpdateContactMutation.UpdateContactResult

/**
 * Maps "contact" and "profile" of an update. Either may be missing or null, and then stays null.
 */
object UpdateContactResultAdapter : Adapter<UpdateContactResult> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): UpdateContactResult {
      var profileFields: ProfileFields? = null
      var profileWrapper: ProfileWrapper? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // obj(true) buffers each object, since both adapters rewind the reader.
          0 -> profileFields = ProfileFieldsAdapter.obj(true).nullable().fromJson(reader, customScalarAdapters)
          1 -> profileWrapper = ProfileWrapperAdapter.obj(true).nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return UpdateContactResult(
        profileFields = profileFields,
        profileWrapper = profileWrapper
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: UpdateContactResult
    ) {
      writer.name("contact")
      ProfileFieldsAdapter.obj(true).nullable().toJson(writer, customScalarAdapters, value.profileFields)
      writer.name("profile")
      ProfileWrapperAdapter.obj(true).nullable().toJson(writer, customScalarAdapters, value.profileWrapper)
    }

    /**
     * Order matters here: index 0 is "contact" and index 1 is "profile", matching the branches in
     * fromJson.
     */
    private val RESPONSE_NAMES: List<String> = listOf("contact", "profile")
}
