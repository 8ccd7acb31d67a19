/*
 * Defines the MatrixLogin mutation, which sends one document with two root fields. The first is
 * createContact, given the Matrix username and password and aliased as contact; the second is
 * matrixLogin, aliased as syncResult. Both credentials are required strings.
 * MatrixLoginInputAdapter writes the variables from the whole mutation object, and
 * ContactSyncResponseAdapter reads the reply into ContactSyncResponse, whose contact reuses
 * CreateContactMutation.ContactSyncPayload.
 */
package com.aldevex

import app.api.adapters.ContactSyncResponseAdapter
import app.api.adapters.MatrixLoginInputAdapter
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Creates a contact with the Matrix MLS login and reports the login's sync result beside it.
 */
data class MatrixLoginMutation(
  val input: CreateContactInput,
  val matrixUsername: String,
  val matrixPassword: String,
) : Mutation<MatrixLoginMutation.ContactSyncResponse> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // The adapter receives the mutation itself and takes input and both credentials from it.
    MatrixLoginInputAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() wraps ContactSyncResponseAdapter as Apollo's object adapter for the response.
   */
  override fun adapter(): Adapter<ContactSyncResponse> = ContactSyncResponseAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "1d328caa526d267984f52e28d68796f683ff5fee90d3df8e34744ff6c36ecadf"

    val OPERATION_DOCUMENT: String
      get() = "mutation MatrixLogin(${'$'}input: CreateContactInput!, ${'$'}matrixUsername: String!, ${'$'}matrixPassword: String!) { contact: createContact(input: ${'$'}input, matrixUsername: ${'$'}matrixUsername, matrixPassword: ${'$'}matrixPassword) { contact { __typename ...Contact } syncResult { __typename ...SyncResult } } syncResult: matrixLogin(matrixUsername: ${'$'}matrixUsername, matrixPassword: ${'$'}matrixPassword) { __typename ...SyncResult } } fragment Contact on Contact { id firstName lastName note phone emails } fragment SyncResult on SyncResult { success message }"

    const val OPERATION_NAME: String = "MatrixLogin"
  }

  /**
   * contact holds createContact's own contact and syncResult pair; the outer syncResult is
   * matrixLogin's separate result.
   */
  data class ContactSyncResponse(
    val contact: CreateContactMutation.ContactSyncPayload?,
    val syncResult: SyncResultData?
  ) : Mutation.Data

  /**
   * Pairs matrixLogin's __typename with the SyncResult fragment's fields.
   */
  data class SyncResultData(
    val __typename: String,
    val syncResult: fragment.SyncResult
  )
}
