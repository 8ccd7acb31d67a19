/*
 * Defines the CreateContact mutation, which sends one CreateContactInput and receives the created
 * contact together with a SyncResult holding success and message. ContactInputVariablesAdapter
 * writes the input, and CreateContactAdapter parses the reply into CreateContactPayload.
 * MatrixMutation and MatrixLoginMutation reuse this file's nested ContactSyncPayload. Each reply
 * object pairs its __typename with the fields of its fragment.
 */
package com.aldevex

import app.api.adapters.ContactInputVariablesAdapter
import app.api.adapters.CreateContactAdapter
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Creates a contact; the reply carries the contact and the result of its sync.
 */
data class CreateContactMutation(
  val input: CreateContactInput
) : Mutation<CreateContactMutation.CreateContactPayload> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // Variable writing is delegated to the adapter; the document declares a single required
    // variable, $input.
    ContactInputVariablesAdapter.serializeVariables(writer, customScalarAdapters, input)
  }

  /**
   * obj() wraps CreateContactAdapter as Apollo's object adapter for the payload.
   */
  override fun adapter(): Adapter<CreateContactPayload> = CreateContactAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "34ac28ede3a22ffd519186fe09dcce7cf90b4b4fd7b315986bdf65881fca4923"

    val OPERATION_DOCUMENT: String
      get() = "mutation CreateContact(${'$'}input: CreateContactInput!) { createContact(input: ${'$'}input) { contact { __typename ...Contact } syncResult { __typename ...SyncResult } } } fragment Contact on Contact { id firstName lastName note phone emails } fragment SyncResult on SyncResult { success message }"

    const val OPERATION_NAME: String = "CreateContact"
  }

  /**
   * Root of the reply; createContact holds the contact and its sync result.
   */
  data class CreateContactPayload(
    val createContact: ContactSyncPayload?
  ) : Mutation.Data

  /**
   * Reused by MatrixMutation and MatrixLoginMutation; either part can be null.
   */
  data class ContactSyncPayload(
    val contact: ContactFields?,
    val syncResult: SyncResult?
  )

  /**
   * Pairs the contact's __typename with the Contact fragment's fields.
   */
  data class ContactFields(
    val __typename: String,
    val contact: fragment.Contact
  )

  /**
   * Pairs the sync result's __typename with the SyncResult fragment's success and message.
   */
  data class SyncResult(
    val __typename: String,
    val syncResult: fragment.SyncResult
  )
}
