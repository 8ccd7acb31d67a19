package com.aldevex

import com.apollographql.apollo3.api.Optional

/**
 * The variables of a contact-from-lead lookup (ContactInputAdapter writes them): agentId and
 * sourceType always, the lead id and the paragon credentials only when present.
 */
data class ContactInput(
  val agentId: String,
  val sourceType: String,
  val refId: Optional<String?> = Optional.Absent,
  val paragonUsername: Optional<String?> = Optional.Absent,
  val paragonPassword: Optional<String?> = Optional.Absent,
) {
  /** One contact of the lookup's reply, read by ContactDataAdapter. */
  data class ContactData(
    val __typename: String,
    val fields: fragment.ContactFields
  )
}
