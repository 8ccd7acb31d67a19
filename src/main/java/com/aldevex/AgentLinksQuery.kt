/*
 * Fetches the signed-in agent's links with no variables and reads the response by hand in
 * DataAdapter, field by field. Fields other than agent, links, title and url have their values
 * skipped. The data is only ever read, because toJson throws.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter

/** The signed-in agent's links (`agent { links { title url } }`). */
class AgentLinksQuery : Query<AgentLinksQuery.Data> {
    /**
     * Left empty because the document declares no variables.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {}
    override fun adapter(): Adapter<Data> = DataAdapter
    override fun id(): String = OPERATION_ID
    override fun document(): String = "query AgentLinks { agent { links { title url } } }"
    override fun name(): String = OPERATION_NAME
    /**
     * The root is the data object, of type Query.
     */
    override fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()

    data class Data(val agent: Agent?) : Query.Data
    data class Agent(val links: List<AgentLink>?)
    data class AgentLink(val title: String?, val url: String?)

    private object DataAdapter : Adapter<Data> {
        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): Data {
            var agent: Agent? = null
            reader.readObject { name ->
                if (name == "agent") agent = reader.nullOr {
                    var links: List<AgentLink>? = null
                    reader.readObject { n ->
                        if (n == "links") links = reader.nullOr {
                            // Links keep the order of the JSON array.
                            val list = ArrayList<AgentLink>()
                            reader.beginArray()
                            while (reader.hasNext()) {
                                // Each link object is first gathered into a map by key, so title
                                // and url may arrive in any order. A missing key reads as null,
                                // and any extra keys are stored but never used.
                                val f = HashMap<String, String?>()
                                reader.readObject { k -> f[k] = reader.nullOr { reader.nextString() } }
                                list.add(AgentLink(f["title"], f["url"]))
                            }
                            reader.endArray()
                            list
                        } else reader.skipValue()
                    }
                    // An agent without a links field becomes Agent(null), not an empty list.
                    Agent(links)
                } else reader.skipValue()
            }
            // Gives Data(null) when the response had no agent field.
            return Data(agent)
        }

        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: Data) =
            throw UnsupportedOperationException("AgentLinksQuery.Data is only read")
    }

    companion object {
        /** The sha256 of the operation's document, as hex. */
        const val OPERATION_ID: String =
            "056d0fa64b87eb7dc0119ae75d3f2425a636c8e68af4d36f528ab60e8ec6680d"

        const val OPERATION_NAME = "AgentLinks"
    }
}
