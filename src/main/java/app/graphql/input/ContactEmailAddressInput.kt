package app.graphql.input

import com.apollographql.apollo3.api.Optional

/**
 * Email address
 */
data class ContactEmailAddressInput(
  /**
   * Email address
   */
  val emailAddress: Optional<String> = Optional.Absent,
  val fieldName: Optional<String> = Optional.Absent,
  val refId: Optional<String> = Optional.Absent,
  val sourceType: Optional<String> = Optional.Absent,
)
