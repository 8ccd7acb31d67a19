/*
 * Writes the notification-token registration input as JSON into an object the caller has opened;
 * reading it is not supported and fails. Required fields go straight through StringAdapter,
 * optional ones through writeIfPresent from the contact input adapters in the same package. The
 * names are written in alphabetical order.
 */
package inputs

import app.graphql.input.NotificationTokenInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list

/**
 * Writes a NotificationTokenInput: deviceId, environment, platform, supportedNotificationTypes and
 * token always; accountId, customerId and timezone only when Optional.Present.
 */
object NotificationTokenInputAdapter : Adapter<NotificationTokenInput> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      NotificationTokenInput {
    error("Input type used in output position")
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: NotificationTokenInput) {
    writeIfPresent(writer, customScalarAdapters, "accountId", value.accountId)
    writeIfPresent(writer, customScalarAdapters, "customerId", value.customerId)
    writer.name("deviceId")
    StringAdapter.toJson(writer, customScalarAdapters, value.deviceId)
    writer.name("environment")
    StringAdapter.toJson(writer, customScalarAdapters, value.environment)
    writer.name("platform")
    StringAdapter.toJson(writer, customScalarAdapters, value.platform)
    writer.name("supportedNotificationTypes")
    // This is written as a JSON array of strings, and an empty list becomes [].
    StringAdapter.list().toJson(writer, customScalarAdapters, value.supportedNotificationTypes)
    writeIfPresent(writer, customScalarAdapters, "timezone", value.timezone)
    writer.name("token")
    StringAdapter.toJson(writer, customScalarAdapters, value.token)
  }
}
