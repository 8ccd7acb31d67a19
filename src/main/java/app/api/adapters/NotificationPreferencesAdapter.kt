/*
 * Converts NotificationPreferencesData to and from an object with one field,
 * "notificationPreferences", a JSON array whose elements NotificationPreferenceAdapter reads as
 * objects. Both the array and each element may be null, so the result is a nullable list of
 * nullable items. AccountDataAdapter reaches this adapter when it meets an "account" field.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.NotificationPreferencesQuery
import com.aldevex.NotificationPreferencesQuery.NotificationPreferencesData

object NotificationPreferencesAdapter : Adapter<NotificationPreferencesData> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        NotificationPreferencesData {
      var notificationPreferences: List<NotificationPreferencesQuery.NotificationPreference?>? =
          null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // The elements use plain obj() rather than obj(true), so no buffered copy of each
          // preference object is made.
          0 -> notificationPreferences = NotificationPreferenceAdapter.obj().nullable().list().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return NotificationPreferencesData(
        notificationPreferences = notificationPreferences
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: NotificationPreferencesData
    ) {
      writer.name("notificationPreferences")
      // An empty list is written as [] and a null list as null.
      NotificationPreferenceAdapter.obj().nullable().list().nullable().toJson(writer, customScalarAdapters, value.notificationPreferences)
    }

    private val RESPONSE_NAMES: List<String> = listOf("notificationPreferences")
}
