/*
 * Requires only the enabled flag; account, single type and type list default to Optional.Absent.
 */
package app.graphql.input

import com.apollographql.apollo3.api.Optional

data class NotificationPreferenceInput(
  val accountId: Optional<String> = Optional.Absent,
  val enabled: Boolean,
  val notificationType: Optional<String> = Optional.Absent,
  val notificationTypes: Optional<List<String>> = Optional.Absent,
)
