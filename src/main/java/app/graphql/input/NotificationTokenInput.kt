/*
 * Requires token, deviceId, environment, platform and the supported type list; accountId,
 * customerId and timezone default to Optional.Absent.
 */
package app.graphql.input

import com.apollographql.apollo3.api.Optional

data class NotificationTokenInput(
  val accountId: Optional<String> = Optional.Absent,
  val customerId: Optional<String> = Optional.Absent,
  val deviceId: String,
  val environment: String,
  val platform: String,
  val supportedNotificationTypes: List<String>,
  val timezone: Optional<String> = Optional.Absent,
  val token: String,
)
