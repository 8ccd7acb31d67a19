/*
 * Holds one shared MraApi that builds its request URLs with Uri.Builder on the base URL and reads
 * the responses through BaseHttpService. fetchAgentIdentity wraps requestAgentIdentity so that
 * every failure turns into a logged null. getFilterCriteria instead lets failures reach its
 * caller, and it also throws when the mapper gives no criteria.
 */
package api;

import android.net.Uri;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.ApiClient;
import com.aldevex.apis.mra.model.AgentIdentityResponse;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.FilterCriteriaMapper;

import org.json.JSONObject;

import java.util.HashMap;

import config.AppConfig;
import logging.Logger;

/** The MRA server's agent and saved-search calls. */
public class MraApi {
    private static MraApi instance;

    /**
     * synchronized makes the lazy creation give a single instance even when several threads call
     * it at once.
     */
    public static synchronized MraApi getInstance() {
        if (instance == null) {
            instance = new MraApi();
        }
        return instance;
    }

    /**
     * The identity the server gives this install (agentId may be null: the brand's agent); null
     * when the server cannot be reached, so the caller tries again on a later start.
     */
    public AgentIdentityResponse fetchAgentIdentity(String agentId, String osVersion) {
        try {
            return requestAgentIdentity(agentId, osVersion);
        } catch (Exception e) {
            Logger.e(e, "Agent identity request failed");
            return null;
        }
    }

    private AgentIdentityResponse requestAgentIdentity(String agentId, String osVersion) throws Exception {
        // appendPath encodes the short code as one path segment, giving
        // {base}/agent/identity/{short code}?os_version={osVersion}.
        Uri.Builder uri = Uri.parse(BaseApplication.getBaseUrl()).buildUpon()
                .appendEncodedPath("agent/identity")
                .appendPath(AppConfig.getInstance().getString("mraCustomerShortCode"))
                .appendQueryParameter("os_version", osVersion);
        // With no agentId, the agent_id parameter is left out entirely rather than sent empty.
        if (agentId != null) {
            uri.appendQueryParameter("agent_id", agentId);
        }
        JSONObject json = new JSONObject(ApiClient.readBody(BaseHttpService.getInstance().get(uri.build().toString())));
        // Any status other than "success", including a missing one, sets the flag to false. A
        // missing agent_id or message_id becomes null.
        return new AgentIdentityResponse("success".equals(json.optString("status")),
                json.optString("agent_id", null), json.optString("message_id", null));
    }

    /** The criteria of a saved search; throws when the server has none for it. */
    public FilterCriteria getFilterCriteria(String savedSearchId) throws Exception {
        String url = Uri.parse(BaseApplication.getBaseUrl()).buildUpon()
                .appendEncodedPath("saved_searches/criteria")
                .appendPath(savedSearchId)
                .build().toString();
        // The parameter map is empty, so the saved search is chosen by the path segment alone.
        FilterCriteria criteria = BaseHttpService.getInstance().requestWithParams(url, new HashMap<String, String>(), new FilterCriteriaMapper());
        if (criteria == null) {
            throw new AldeVexException("No criteria for saved search " + savedSearchId);
        }
        return criteria;
    }
}
