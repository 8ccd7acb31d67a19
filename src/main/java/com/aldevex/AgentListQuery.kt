/*
 * Describes an Apollo query that takes no variables and reads its response through
 * AgentDataAdapter wrapped by obj(). The document asks for each listed agent's __typename plus the
 * AgentFragment fields id, name and email. The result classes Agent, ListPayload and AgentFields
 * follow the path agent → contacts → list in the document.
 */
package com.aldevex

import app.api.adapters.AgentDataAdapter
import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

/**
 * Reads the agents listed under the signed-in agent. It takes no variables.
 */
class AgentListQuery : Query<AgentListQuery.AgentDataWrapper> {
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
  }

  override fun adapter(): Adapter<AgentDataWrapper> = AgentDataAdapter.obj()

  /**
   * The query has no state, so every AgentListQuery equals every other and all of them share one
   * hash code.
   */
  override fun equals(other: Any?): Boolean = other is AgentListQuery

  override fun hashCode(): Int = AgentListQuery::class.hashCode()

  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun rootField(): CompiledField =
      CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

  companion object {
    /** The sha256 of OPERATION_DOCUMENT, as hex. */
    const val OPERATION_ID: String =
        "f8329a81a4df06408924df2df067b93b88fc85916573dc677e157b7b5962496e"

    val OPERATION_DOCUMENT: String
      get() = "query AgentList { agent { contacts { list { __typename ...AgentFragment } } } } fragment AgentFragment on Agent { id name email }"

    const val OPERATION_NAME: String = "AgentList"
  }

  data class AgentDataWrapper(
    val agent: Agent?
  ) : Query.Data

  data class Agent(
    val contacts: ListPayload
  )

  data class ListPayload(
    val list: List<AgentFields?>?
  )

  data class AgentFields(
    val __typename: String,
    val agent: fragment.AgentFragment
  )
}
