/*
 * Turns the contact-creation input and its nested email and phone entries into JSON for a GraphQL
 * request; none of these adapters can read. Each toJson writes only names and values into an
 * object the caller has opened, and obj() opens and closes an object around each nested entry.
 * Optional fields go through writeIfPresent, so an Absent field leaves its name out entirely
 * instead of sending null. The required refId and sourceType are always written, and the
 * MatrixMutation and MatrixLoginMutation aliases point at this same adapter object.
 */
package inputs

import app.graphql.input.ContactEmailAddressInput
import app.graphql.input.ContactPhoneNumberInput
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.list
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.present

/**
 * Writes a CreateContactInput: refId and sourceType always, every other field only when
 * Optional.Present.
 */
object CreateContactInputAdapter : Adapter<CreateContactInput> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      CreateContactInput {
    error("Input type used in output position")
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: CreateContactInput) {
    writeIfPresent(writer, customScalarAdapters, "agentId", value.agentId)
    // present() expects an Optional.Present and unwraps it, so this check has to come first; a
    // present but empty list is written as [].
    if (value.emailAddresses is Optional.Present) {
      writer.name("emailAddresses")
      // The chain writes a JSON array in which each element is an object holding that entry's
      // present fields.
      ContactEmailAddressInputAdapter.obj().list().present().toJson(writer, customScalarAdapters,
          value.emailAddresses)
    }
    writeIfPresent(writer, customScalarAdapters, "firstName", value.firstName)
    writeIfPresent(writer, customScalarAdapters, "lastName", value.lastName)
    writeIfPresent(writer, customScalarAdapters, "notes", value.notes)
    if (value.phoneNumbers is Optional.Present) {
      writer.name("phoneNumbers")
      ContactPhoneNumberInputAdapter.obj().list().present().toJson(writer, customScalarAdapters,
          value.phoneNumbers)
    }
    writeIfPresent(writer, customScalarAdapters, "photoUrl", value.photoUrl)
    // refId and sourceType are plain Strings here and are written on every call with the non-null
    // StringAdapter.
    writer.name("refId")
    StringAdapter.toJson(writer, customScalarAdapters, value.refId)
    writer.name("sourceType")
    StringAdapter.toJson(writer, customScalarAdapters, value.sourceType)
  }
}

/** The input of MatrixMutation is a CreateContactInput. */
val MatrixInputFieldAdapter: Adapter<CreateContactInput> = CreateContactInputAdapter

/** The input of MatrixLoginMutation is a CreateContactInput. */
val MatrixLoginInputFieldAdapter: Adapter<CreateContactInput> = CreateContactInputAdapter

object ContactEmailAddressInputAdapter : Adapter<ContactEmailAddressInput> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactEmailAddressInput {
    error("Input type used in output position")
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: ContactEmailAddressInput) {
    // Every field of an email entry is optional, so an entry whose fields are all Absent is
    // written as {}.
    writeIfPresent(writer, customScalarAdapters, "emailAddress", value.emailAddress)
    writeIfPresent(writer, customScalarAdapters, "fieldName", value.fieldName)
    writeIfPresent(writer, customScalarAdapters, "refId", value.refId)
    writeIfPresent(writer, customScalarAdapters, "sourceType", value.sourceType)
  }
}

object ContactPhoneNumberInputAdapter : Adapter<ContactPhoneNumberInput> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      ContactPhoneNumberInput {
    error("Input type used in output position")
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: ContactPhoneNumberInput) {
    // As with the email entry, a phone entry whose fields are all Absent becomes {}.
    writeIfPresent(writer, customScalarAdapters, "fieldName", value.fieldName)
    writeIfPresent(writer, customScalarAdapters, "phoneNumber", value.phoneNumber)
    writeIfPresent(writer, customScalarAdapters, "refId", value.refId)
    writeIfPresent(writer, customScalarAdapters, "sourceType", value.sourceType)
  }
}

/** Writes name and value when the value is Optional.Present; an Absent value leaves both out. */
internal fun writeIfPresent(
  writer: JsonWriter,
  customScalarAdapters: CustomScalarAdapters,
  name: String,
  value: Optional<String>
) {
  // For example, name "notes" with Optional.Present("x") writes "notes":"x", while Optional.Absent
  // writes nothing, not even the name.
  if (value is Optional.Present) {
    writer.name(name)
    StringAdapter.present().toJson(writer, customScalarAdapters, value)
  }
}
