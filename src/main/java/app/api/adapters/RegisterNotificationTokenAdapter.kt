/*
 * Reads and writes the RegisterNotificationToken result as three nested objects, with one adapter
 * for each level. Each level finds its single field with selectName and passes the inner object to
 * the next adapter. That adapter is wrapped by obj(), which opens and closes the object, and by
 * nullable(), which maps JSON null to null and back. A null at any level stops the descent. For
 * example, "setNotificationTokenDetails": null gives Data with null details, and TokenAdapter
 * never runs.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.RegisterNotificationTokenMutation
import com.aldevex.RegisterNotificationTokenMutation.NotificationToken
import com.aldevex.RegisterNotificationTokenMutation.SetNotificationTokenDetails

/**
 * Maps "setNotificationTokenDetails" → "notificationToken" → "token"; each level may be null.
 */
object RegisterNotificationTokenAdapter : Adapter<RegisterNotificationTokenMutation.Data> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        RegisterNotificationTokenMutation.Data {
      var details: SetNotificationTokenDetails? = null
      while (true) {
        // Only index 0 exists, so any other selectName result ends the loop. details stays null if
        // the field never came.
        when (reader.selectName(listOf("setNotificationTokenDetails"))) {
          0 -> details = DetailsAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return RegisterNotificationTokenMutation.Data(setNotificationTokenDetails = details)
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: RegisterNotificationTokenMutation.Data
    ) {
      writer.name("setNotificationTokenDetails")
      // A null value is written as JSON null under the field name.
      DetailsAdapter.obj().nullable().toJson(writer, customScalarAdapters,
          value.setNotificationTokenDetails)
    }

    /**
     * Maps the middle level and is used only by the outer adapter in this file.
     */
    private object DetailsAdapter : Adapter<SetNotificationTokenDetails> {
      override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
          SetNotificationTokenDetails {
        var notificationToken: NotificationToken? = null
        while (true) {
          when (reader.selectName(listOf("notificationToken"))) {
            0 -> notificationToken = TokenAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
            else -> break
          }
        }
        return SetNotificationTokenDetails(notificationToken = notificationToken)
      }

      override fun toJson(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
        `value`: SetNotificationTokenDetails
      ) {
        writer.name("notificationToken")
        TokenAdapter.obj().nullable().toJson(writer, customScalarAdapters, value.notificationToken)
      }
    }

    /**
     * The innermost level, where token is a plain nullable string.
     */
    private object TokenAdapter : Adapter<NotificationToken> {
      override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
          NotificationToken {
        var token: String? = null
        while (true) {
          when (reader.selectName(listOf("token"))) {
            // NullableStringAdapter keeps a JSON null token as null instead of failing.
            0 -> token = NullableStringAdapter.fromJson(reader, customScalarAdapters)
            else -> break
          }
        }
        return NotificationToken(token = token)
      }

      override fun toJson(
        writer: JsonWriter,
        customScalarAdapters: CustomScalarAdapters,
        `value`: NotificationToken
      ) {
        writer.name("token")
        NullableStringAdapter.toJson(writer, customScalarAdapters, value.token)
      }
    }
}
