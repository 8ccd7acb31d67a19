/*
 * Writes, clears and checks the login fields in the app preferences. The "loggedIn" flag alone
 * answers isLoggedIn. The "token" written here is what ListingSetStore sends as its X-Token
 * header.
 */
package session;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.models.Login;

/** The signed-in user, kept in the preferences so that the next start can log in again. */
public final class LoginSession {

    private LoginSession() { }

    /**
     * Stores the credentials of an accepted login.
     *
     * @param newLogin true for a login the user just made, false for a restored one
     */
    public static void save(String username, String password, String token, Login login, boolean newLogin) {
        // The token from the Login wins; the token argument is stored only when the Login carries
        // none.
        BaseApplication.getPreferences().edit()
                .putString("username", username)
                .putString("password", password)
                .putString("token", login.getToken() != null ? login.getToken() : token)
                .putBoolean("loggedIn", true)
                .apply();
    }

    public static void clear() {
        // Removes the same four keys that save writes.
        BaseApplication.getPreferences().edit()
                .remove("username")
                .remove("password")
                .remove("token")
                .remove("loggedIn")
                .apply();
    }

    public static boolean isLoggedIn() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        return prefs.getBoolean("loggedIn", false);
    }
}
