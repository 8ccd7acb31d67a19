/*
 * Defines the Matrix mutation: createContact called with the input plus the Matrix username and
 * password, all three required. MatrixInputAdapter writes the variables from the mutation object.
 * CreateContactDataAdapter parses the reply into CreateContactData, which holds the same
 * ContactSyncPayload as CreateContactMutation. Unlike MatrixLoginMutation there is no separate
 * matrixLogin field, so the only sync result is the one createContact returns.
 */
package com.aldevex

import app.api.adapters.CreateContactDataAdapter
import app.api.adapters.MatrixInputAdapter
import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Creates a contact with the Matrix MLS login; the reply is the same as CreateContactMutation's.
 */
data class MatrixMutation(
  val input: CreateContactInput,
  val matrixUsername: String,
  val matrixPassword: String,
) : Mutation<MatrixMutation.CreateContactData> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    // The whole mutation is handed to the adapter, which takes input and both credentials from it.
    MatrixInputAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() wraps CreateContactDataAdapter as Apollo's object adapter.
   */
  override fun adapter(): Adapter<CreateContactData> = CreateContactDataAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "b0ca4316b88540188c7649767c82bcb13bcb9c28321fdf3450a575b16b9607d9"

    val OPERATION_DOCUMENT: String
      get() = "mutation Matrix(${'$'}input: CreateContactInput!, ${'$'}matrixUsername: String!, ${'$'}matrixPassword: String!) { createContact(input: ${'$'}input, matrixUsername: ${'$'}matrixUsername, matrixPassword: ${'$'}matrixPassword) { contact { __typename ...Contact } syncResult { __typename ...SyncResult } } } fragment Contact on Contact { id firstName lastName note phone emails } fragment SyncResult on SyncResult { success message }"

    const val OPERATION_NAME: String = "Matrix"
  }

  /**
   * The reply root; createContact reuses CreateContactMutation's payload type.
   */
  data class CreateContactData(
    val createContact: CreateContactMutation.ContactSyncPayload?
  ) : Mutation.Data

  /**
   * Pairs a __typename with the SyncResult fragment's success and message.
   */
  data class MatrixMutationData(
    val __typename: String,
    val syncResult: fragment.SyncResult
  )
}
