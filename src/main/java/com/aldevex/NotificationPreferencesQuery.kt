/*
 * Describes a GraphQL query to Apollo: its document text, its name and id, an empty variables
 * object, and the adapter that reads the reply into the nested AgentWrapper, AccountData,
 * NotificationPreferencesData and NotificationPreference classes. Every field on that path is
 * declared nullable, so an absent agent, account, list or entry can be held as null.
 */
package com.aldevex

import app.api.adapters.AgentWrapperAdapter
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Reads the signed-in agent's notification preferences. It takes no variables.
 */
class NotificationPreferencesQuery : Query<NotificationPreferencesQuery.AgentWrapper> {
  /**
   * The document declares no variables, so nothing is written.
   */
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
  }

  override fun adapter(): Adapter<AgentWrapper> = AgentWrapperAdapter.obj()

  /**
   * With no variables, every instance asks for the same thing. So all instances are equal, and
   * they share one hash code as equals requires.
   */
  override fun equals(other: Any?): Boolean = other is NotificationPreferencesQuery

  override fun hashCode(): Int = NotificationPreferencesQuery::class.hashCode()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  /**
   * The reply's fields are read from this root, the Query type under "data".
   */
  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "e5c20196414cb5ed65cf6f236321cfdb9c1116209258ae6fb7a84eb2276e9c5c"

    val OPERATION_DOCUMENT: String
      get() = "query NotificationPreferences { agent { account { notificationPreferences { notificationType enabled } } } }"

    const val OPERATION_NAME: String = "NotificationPreferences"
  }

  data class AgentWrapper(
    val agent: AccountData?
  ) : Query.Data

  data class AccountData(
    val account: NotificationPreferencesData?
  )

  data class NotificationPreferencesData(
    val notificationPreferences: List<NotificationPreference?>?
  )

  data class NotificationPreference(
    val notificationType: String?,
    val enabled: Boolean?
  )
}
