/*
 * Describes one GraphQL mutation that sends a NotificationTokenInput and reads back the token the
 * server stored. The Apollo client writes the input through
 * RegisterNotificationTokenMutationAdapter in serializeVariables and parses the reply with the
 * adapter from adapter() into the nested Data, SetNotificationTokenDetails and NotificationToken
 * classes. Every level of that reply is nullable, so callers must handle a missing payload or
 * token.
 */
package com.aldevex

import app.api.adapters.RegisterNotificationTokenAdapter
import app.api.adapters.RegisterNotificationTokenMutationAdapter
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import app.graphql.input.NotificationTokenInput

data class RegisterNotificationTokenMutation(
  val input: NotificationTokenInput
) : Mutation<RegisterNotificationTokenMutation.Data> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    RegisterNotificationTokenMutationAdapter.serializeVariables(writer, customScalarAdapters, this)
  }

  override fun adapter(): Adapter<Data> = RegisterNotificationTokenAdapter.obj()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Mutation").build()).build()

  companion object {
    const val OPERATION_ID: String =
        "2f00974d3630560ae3d0ad25ee7a2232332d2a7f4b28c63b99601ba8f1341839"

    // The ${'$'} escapes emit a literal dollar sign, so the sent text declares the GraphQL
    // variable $input and is not read as a Kotlin template.
    val OPERATION_DOCUMENT: String
      get() = "mutation RegisterNotificationToken(${'$'}input: NotificationTokenInput!) { setNotificationTokenDetails(input: ${'$'}input) { notificationToken { token } } }"

    const val OPERATION_NAME: String = "RegisterNotificationToken"
  }

  data class Data(
    val setNotificationTokenDetails: SetNotificationTokenDetails?
  ) : Mutation.Data

  data class SetNotificationTokenDetails(
    val notificationToken: NotificationToken?
  )

  data class NotificationToken(
    val token: String?
  )
}
