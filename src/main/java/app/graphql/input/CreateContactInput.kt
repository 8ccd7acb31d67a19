/*
 * Carries the fields of a contact, where only refId and sourceType are required and every other
 * field defaults to Optional.Absent; email addresses and phone numbers nest their own input types.
 */
package app.graphql.input

import com.apollographql.apollo3.api.Optional

data class CreateContactInput(
  val agentId: Optional<String> = Optional.Absent,
  /**
   * Email addresses
   */
  val emailAddresses: Optional<List<ContactEmailAddressInput>> = Optional.Absent,
  val firstName: Optional<String> = Optional.Absent,
  val lastName: Optional<String> = Optional.Absent,
  val notes: Optional<String> = Optional.Absent,
  /**
   * Phone numbers
   */
  val phoneNumbers: Optional<List<ContactPhoneNumberInput>> = Optional.Absent,
  val photoUrl: Optional<String> = Optional.Absent,
  val refId: String,
  val sourceType: String,
)
