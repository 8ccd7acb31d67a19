/*
 * Static helpers over the app's preferences: whether the brand enables agent favourites, whether
 * an agent id has been chosen, and the set of favourite agent ids.
 */
package favorites;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.models.Agent;

import java.util.HashSet;
import java.util.Set;

import config.AppConfig;

/** Agent favourites: the user picks an agent, whose id is stored as the "agentId" preference. */
public final class AgentFavorites {

    private AgentFavorites() { }

    public static boolean isEnabled() {
        return AppConfig.getInstance().isEnabled("mraEnableAgentFavorites");
    }

    public static boolean isAgentSelected() {
        // A missing or empty "agentId" counts as no agent selected.
        return !TextUtils.isEmpty(BaseApplication.getPreferences().getString("agentId", null));
    }

    public static boolean isFavorite(Agent agent) {
        // With no stored set, the default is empty, so every agent reads as not a favourite.
        return BaseApplication.getPreferences().getStringSet("favoriteAgents", new HashSet<String>()).contains(agent.getId());
    }

    /** Stored as the "favoriteAgents" preference, a set of agent ids. */
    public static void setFavorite(Agent agent, boolean favorite) {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // The set returned by getStringSet must not be changed in place, so edits are made on a
        // copy and the copy is written back.
        Set<String> ids = new HashSet<>(prefs.getStringSet("favoriteAgents", new HashSet<String>()));
        if (favorite) {
            ids.add(agent.getId());
        } else {
            ids.remove(agent.getId());
        }
        // apply writes to disk in the background, but reads in this process see the new set at
        // once.
        prefs.edit().putStringSet("favoriteAgents", ids).apply();
    }
}
