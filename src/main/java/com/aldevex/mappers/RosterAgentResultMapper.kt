/*
 * Reads the whole response and turns each item of its "agents" array into a RosterAgent, each of
 * the six keys becoming text, or null when the key is absent or JSON null. A failure such as an
 * unreadable body, a missing array or a non-object item is logged and ends the walk, and the list
 * returned is never null.
 */
package com.aldevex.mappers

import com.aldevex.apis.ApiClient
import com.aldevex.http.ResponseParser
import com.aldevex.models.ApiTypeResultList
import com.aldevex.models.RosterAgent
import logging.Logger
import org.json.JSONObject
import java.io.InputStream

/**
 * Parses {"agents":[{"agent_id","name","email","phone","photo","office_name"}]}. Agents parsed
 * before a bad item are kept.
 */
class RosterAgentResultMapper : ResponseParser<ApiTypeResultList<RosterAgent>> {

    override fun parse(inputStream: InputStream): ApiTypeResultList<RosterAgent> {
        val agents = mutableListOf<RosterAgent>()
        try {
            val list = JSONObject(ApiClient.readStream(inputStream)).getJSONArray("agents")
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                fun text(key: String) = if (item.isNull(key)) null else item.getString(key)
                agents.add(RosterAgent(text("agent_id"), text("name"), text("email"), text("phone"), text("photo"), text("office_name")))
            }
        } catch (ex: Exception) {
            Logger.e(ex, "Error converting JSON to RosterAgent")
        }
        return ApiTypeResultList(agents)
    }
}
