/*
 * Searches roster agents with a free-text query sent as the q parameter and returns the mapped
 * result list. The URL is the base search path plus the customer short code from AppConfig, and
 * also the stored agent id when agent favorites are enabled and an agent is selected.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.RosterAgentResultMapper;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import favorites.AgentFavorites;
import config.AppConfig;

public class RosterAgentSearchService extends BaseHttpService {

    /**
     * Built once when the class loads, so a later change to the base URL does not reach this path.
     */
    private static final String searchUrl = BaseApplication.getBaseUrl() + "/agent/search_agents/";

    public List<RosterAgent> searchAgents(String queryString)
            throws AldeVexException, IOException {
        String url = searchUrl + AppConfig.getInstance().getString("mraCustomerShortCode");
        if (AgentFavorites.isEnabled() && AgentFavorites.isAgentSelected()) {
            // append the stored agent id to the search url
            url = url + "/" + BaseApplication.getPreferences().getString("agentId", "");
        }
        Map<String, String> params = new HashMap<>();
        params.put("q", queryString);
        return requestWithParams(url, params, new RosterAgentResultMapper()).getResultList();
    }
}
