/*
 * Searches the brand's agent roster on the stub backend and checks both the agents returned and
 * the request path. The selected agent id joins the path only when the favorites flag is on in
 * AppConfig.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;

import com.aldevex.BaseApplication;
import com.aldevex.models.RosterAgent;
import com.aldevex.stub.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RosterAgentSearchServiceTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        backend = StubBackend.start().pointApp();
    }

    /**
     * Reduces the agents to their names so that whole results can be compared in order.
     */
    private static List<String> names(List<RosterAgent> agents) {
        List<String> names = new ArrayList<>();
        for (RosterAgent a : agents) names.add(a.getName());
        return names;
    }

    @Test
    public void findsTheBrandsAgentsForTheQuery() throws Exception {
        List<RosterAgent> agents = new RosterAgentSearchService().searchAgents("dan");
        // The query "dan" returns two agents in this order, and the brand name is the last path
        // segment.
        assertEquals(List.of("Dana Whitfield", "Danielle Okafor"), names(agents));
        assertEquals("/agent/search_agents/aldevex", backend.requests().get(0).path);
    }

    @Test
    public void appendsTheSelectedAgentOnlyWithFavoritesEnabled() throws Exception {
        BaseApplication.getPreferences().edit().putString("agentId", "a103").commit();
        // A stored agentId alone does not change the path.
        assertEquals("/agent/search_agents/aldevex", pathOfSearch());

        AppConfig.getInstance().put("mraEnableAgentFavorites", "true");
        List<RosterAgent> agents = new RosterAgentSearchService().searchAgents("");
        assertEquals(List.of("Danielle Okafor", "Sam Lindqvist"), names(agents));
        // Index 1 is used because pathOfSearch already made request 0. With the agent id in the
        // path, the same empty query returns a different agent list.
        assertEquals("/agent/search_agents/aldevex/a103", backend.requests().get(1).path);
    }

    /**
     * Only valid as the test's first search, since it reads request 0.
     */
    private String pathOfSearch() throws Exception {
        new RosterAgentSearchService().searchAgents("");
        return backend.requests().get(0).path;
    }
}
