/*
 * Every field defaults to Optional.Absent, so an instance may set any subset of account, data,
 * environment, target, text and title; target uses the PushNotificationTarget type.
 */
package app.graphql.input

import com.apollographql.apollo3.api.Optional
import com.aldevex.type.PushNotificationTarget

data class PushNotificationInput(
  val accountId: Optional<String> = Optional.Absent,
  val `data`: Optional<String> = Optional.Absent,
  val environment: Optional<String> = Optional.Absent,
  val target: Optional<PushNotificationTarget> = Optional.Absent,
  val text: Optional<String> = Optional.Absent,
  val title: Optional<String> = Optional.Absent,
)
