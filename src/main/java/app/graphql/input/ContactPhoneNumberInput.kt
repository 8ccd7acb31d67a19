package app.graphql.input

import com.apollographql.apollo3.api.Optional

/**
 * Phone number
 */
data class ContactPhoneNumberInput(
  val fieldName: Optional<String> = Optional.Absent,
  /**
   * Phone number
   */
  val phoneNumber: Optional<String> = Optional.Absent,
  val refId: Optional<String> = Optional.Absent,
  val sourceType: Optional<String> = Optional.Absent,
)
