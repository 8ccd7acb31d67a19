/*
 * Builds UpdateContactMutation.ProfileWrapper by reading one JSON object twice: first for
 * "__typename", then, after rewind(), through ProfileAdapter for the Profile fragment. toJson
 * reverses this, writing __typename and then the fragment's fields into the same object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.UpdateContactMutation.ProfileWrapper
import fragment.Profile
import fragment.ProfileAdapter

object ProfileWrapperAdapter : Adapter<ProfileWrapper> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ProfileWrapper {
      var __typename: String? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> __typename = StringAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      // ProfileAdapter needs to start at the object's first field, not where the __typename loop
      // stopped, so the caller must pass a buffered reader.
      reader.rewind()
      val _profile: Profile = ProfileAdapter.fromJson(reader,
          customScalarAdapters)
      // __typename!! fails immediately when the key was absent.
      return ProfileWrapper(
        __typename = __typename!!,
        profile = _profile
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: ProfileWrapper
    ) {
      writer.name("__typename")
      StringAdapter.toJson(writer, customScalarAdapters, value.__typename)
      ProfileAdapter.toJson(writer, customScalarAdapters, value.profile)
    }

    private val RESPONSE_NAMES: List<String> = listOf("__typename")
}
