/*
 * Describes the UpdateMlsContact mutation to Apollo, with the contact input plus two optional
 * login values as variables. The document aliases updateMlsContact as updateContact, so the reply
 * has the same shape as UpdateContactMutation's. Its own PayloadAdapter reads and writes that
 * reply through a generic JSON map rather than a separate adapter class. The payload classes
 * repeat UpdateContactMutation's field for field but are separate types.
 */
package com.aldevex

import app.api.adapters.ContactInputVariablesAdapter
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.AnyAdapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.json.writeAny

/**
 * Saves an edited MLS contact with the agent's MLS login; the reply carries the contact and its
 * profile, as UpdateContactMutation's does.
 */
data class UpdateMlsContactMutation(
  val input: CreateContactInput,
  val paragonUsername: Optional<String?> = Optional.Absent,
  val paragonPassword: Optional<String?> = Optional.Absent,
) : Mutation<UpdateMlsContactMutation.UpdateContactPayload> {
  /**
   * The input is written first; the two login values follow in the same variables object.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    ContactInputVariablesAdapter.serializeVariables(writer, customScalarAdapters, input)
    // Each login variable has three states. Absent is left out entirely, so the server sees it
    // unset. Present with null is written as an explicit JSON null. Present with a value is
    // written as a string. For example, the default Absent writes no paragonPassword key, while
    // Optional.Present(null) writes "paragonPassword": null.
    for ((key, optional) in listOf("paragonUsername" to paragonUsername, "paragonPassword" to paragonPassword)) {
      if (optional is Optional.Present) {
        writer.name(key)
        // value(it) returns the writer, which is never null, so nullValue runs only when the value
        // itself is null.
        optional.value?.let { writer.value(it) } ?: writer.nullValue()
      }
    }
  }

  override fun adapter(): Adapter<UpdateContactPayload> = PayloadAdapter

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    /** The sha256 of the operation's document, as hex. */
    const val OPERATION_ID: String =
        "776a2577d497716164ee024fa7dab6d33b2364fce5c3ed33453a1d0fe1453a7d"

    // The "updateContact:" alias renames the updateMlsContact field in the reply, and that is the
    // key PayloadAdapter looks up.
    val OPERATION_DOCUMENT: String
      get() = "mutation UpdateMlsContact(${'$'}input: CreateContactInput!, ${'$'}paragonUsername: String, ${'$'}paragonPassword: String) { updateContact: updateMlsContact(input: ${'$'}input, paragonUsername: ${'$'}paragonUsername, paragonPassword: ${'$'}paragonPassword) { contact { __typename ...Contact } profile { __typename ...Profile } } } fragment Contact on Contact { id firstName lastName note phone emails } fragment Profile on Profile { id name }"

    const val OPERATION_NAME: String = "UpdateMlsContact"
  }

  data class UpdateContactPayload(
    val updateContact: UpdateContactResult?
  ) : Mutation.Data

  data class UpdateContactResult(
    val profileFields: ProfileFields?,
    val profileWrapper: ProfileWrapper?
  )

  data class ProfileFields(
    val __typename: String,
    val contact: fragment.Contact
  )

  data class ProfileWrapper(
    val __typename: String,
    val profile: fragment.Profile
  )

  /** Reads the reply as a JSON map; a missing contact or profile stays null. */
  private object PayloadAdapter : Adapter<UpdateContactPayload> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): UpdateContactPayload {
      // AnyAdapter reads the whole data object into maps and lists. A null or missing
      // updateContact gives a payload whose result is null. A reply of any other shape makes these
      // casts throw.
      val update = (AnyAdapter.fromJson(reader, customScalarAdapters) as Map<*, *>)["updateContact"] as Map<*, *>?
          ?: return UpdateContactPayload(null)
      val c = update["contact"] as Map<*, *>?
      val p = update["profile"] as Map<*, *>?
      return UpdateContactPayload(UpdateContactResult(
        c?.let {
          // __typename and id are cast to non-null String, so the cast throws if either is null.
          // Every email is cast to String, while a missing emails list stays null.
          ProfileFields(it["__typename"] as String, fragment.Contact(it["id"] as String, it["firstName"] as String?,
              it["lastName"] as String?, it["note"] as String?, it["phone"] as String?, (it["emails"] as List<*>?)?.map { e -> e as String }))
        },
        p?.let { ProfileWrapper(it["__typename"] as String, fragment.Profile(it["id"] as String, it["name"] as String?)) }
      ))
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: UpdateContactPayload) {
      // Writes the same shape fromJson reads. A missing contact or profile is written as null, and
      // a null result as a null updateContact, so reading the output back gives the same values.
      val contact = value.updateContact?.profileFields?.let {
        mapOf("__typename" to it.__typename, "id" to it.contact.id, "firstName" to it.contact.firstName,
            "lastName" to it.contact.lastName, "note" to it.contact.note, "phone" to it.contact.phone, "emails" to it.contact.emails)
      }
      val profile = value.updateContact?.profileWrapper?.let {
        mapOf("__typename" to it.__typename, "id" to it.profile.id, "name" to it.profile.name)
      }
      // The result map always holds both the contact and the profile key, null when that part is
      // absent.
      writer.writeAny(mapOf("updateContact" to value.updateContact?.let { mapOf("contact" to contact, "profile" to profile) }))
    }
  }
}
