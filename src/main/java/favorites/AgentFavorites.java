package favorites;

import android.text.TextUtils;

import com.aldevex.BaseApplication;

import config.AppConfig;

/** Agent favourites: the user picks an agent, whose id is stored as the "agentId" preference. */
public final class AgentFavorites {

    private AgentFavorites() { }

    public static boolean isEnabled() {
        return AppConfig.getInstance().isEnabled("mraEnableAgentFavorites");
    }

    public static boolean isAgentSelected() {
        return !TextUtils.isEmpty(BaseApplication.getPreferences().getString("agentId", null));
    }
}
