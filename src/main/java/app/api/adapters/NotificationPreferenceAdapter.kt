/*
 * Converts one notification preference between JSON and NotificationPreference. fromJson collects
 * the two fields in whatever order they arrive. toJson writes them back in a fixed order and
 * includes null values. Neither method opens or closes the object, so both run inside one that is
 * already open.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableBooleanAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.aldevex.NotificationPreferencesQuery.NotificationPreference

/**
 * Maps one notification preference entry. A missing field stays null.
 */
object NotificationPreferenceAdapter : Adapter<NotificationPreference> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): NotificationPreference {
      var notificationType: String? = null
      var enabled: Boolean? = null
      while (true) {
        // Indexes 0 and 1 follow the order of RESPONSE_NAMES. If a field appears twice, its last
        // value is kept.
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> notificationType = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          1 -> enabled = NullableBooleanAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return NotificationPreference(
        notificationType = notificationType,
        enabled = enabled
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: NotificationPreference
    ) {
      writer.name("notificationType")
      // A null type is written as JSON null rather than left out.
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.notificationType)
      writer.name("enabled")
      NullableBooleanAdapter.toJson(writer, customScalarAdapters, value.enabled)
    }

    private val RESPONSE_NAMES: List<String> = listOf("notificationType", "enabled")
}
