/*
 * Describes the UpdateContact GraphQL mutation to Apollo. The shared contact variables adapter
 * writes the input as the only variable. The document asks for the saved contact and profile
 * through the Contact and Profile fragments, and UpdateContactAdapter reads the reply into
 * UpdateContactPayload. Because this is a data class, two mutations with equal input are equal.
 */
package com.aldevex

import app.api.adapters.ContactInputVariablesAdapter
import app.api.adapters.UpdateContactAdapter
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Saves an edited contact; the reply carries the contact and its profile.
 */
data class UpdateContactMutation(
  val input: CreateContactInput
) : Mutation<UpdateContactMutation.UpdateContactPayload> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // The document declares input as a non-null CreateContactInput, so it is written on every
    // call.
    ContactInputVariablesAdapter.serializeVariables(writer, customScalarAdapters, input)
  }

  override fun adapter(): Adapter<UpdateContactPayload> = UpdateContactAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "40a1fcad85de2d26728fb18a5fbf3390102c8843effd660b37383f5bc09e7483"

    // Each fragment's fields are listed after the operation. __typename is asked for with each
    // object so the fragment's type can be told apart.
    val OPERATION_DOCUMENT: String
      get() = "mutation UpdateContact(${'$'}input: CreateContactInput!) { updateContact(input: ${'$'}input) { contact { __typename ...Contact } profile { __typename ...Profile } } } fragment Contact on Contact { id firstName lastName note phone emails } fragment Profile on Profile { id name }"

    const val OPERATION_NAME: String = "UpdateContact"
  }

  data class UpdateContactPayload(
    val updateContact: UpdateContactResult?
  ) : Mutation.Data

  /**
   * profileFields carries the Contact fragment and profileWrapper the Profile fragment; each sits
   * next to the __typename the reply gives.
   */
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
}
