/*
 * Builds the agent-profile URL from the base URL, the brand's short code and the URL-encoded id,
 * then reads the body in a blocking call and turns the JSON into an Agent. It therefore has to run
 * off the main thread. Each failure it catches is logged and becomes null.
 */
package agents

import com.aldevex.BaseApplication
import com.aldevex.apis.ApiClient
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import com.aldevex.models.Agent
import config.AppConfig
import logging.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/** The brand's agents, looked up on the server by id (a blocking call). */
object AgentRepository {

    /** The agent with this id, or null when the server does not know it or cannot be reached. */
    @JvmStatic
    fun getAgent(agentId: String): Agent? {
        val shortCode = AppConfig.getInstance().getString("mraCustomerShortCode")
        // Encoding keeps an id with slashes or spaces from changing the path; for example, "a/b"
        // is sent as a%2Fb.
        val url = "${BaseApplication.baseUrl}/agent/profile/$shortCode/${URLEncoder.encode(agentId, "UTF-8")}"
        return try {
            val json = JSONObject(ApiClient.readBody(BaseHttpService.getInstance().get(url)))
            // A name that is missing or JSON null becomes null rather than an empty string.
            // agent_id is required, and a missing one throws JSONException, which the catch below
            // turns into null.
            Agent(json.getString("agent_id"), json.optString("name").takeUnless { json.isNull("name") })
        } catch (e: AldeVexException) {
            Logger.e(e, "No agent $agentId")
            null
        } catch (e: IOException) {
            Logger.e(e, "No agent $agentId")
            null
        } catch (e: JSONException) {
            Logger.e(e, "No agent $agentId")
            null
        }
    }
}
