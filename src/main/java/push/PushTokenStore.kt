/*
 * Keeps the push token and a registered flag in the app preferences. The flag and the token are
 * written separately, and isSet() needs the flag to be true and a token to be stored.
 */
package push

import com.aldevex.BaseApplication

/** The push registration state: the token last sent to the server and whether that succeeded. */
object PushTokenStore {
    private const val KEY_TOKEN = "pushRegistrationId"
    private const val KEY_REGISTERED = "pushRegistered"

    @JvmStatic
    fun setRegistrationId(token: String?) {
        // A null token leaves getRegistrationId() returning null, which makes isSet() false.
        BaseApplication.preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    @JvmStatic
    fun getRegistrationId(): String? = BaseApplication.preferences.getString(KEY_TOKEN, null)

    @JvmStatic
    fun onRegistrationSuccess() {
        BaseApplication.preferences.edit().putBoolean(KEY_REGISTERED, true).apply()
    }

    @JvmStatic
    fun onRegistrationError() {
        BaseApplication.preferences.edit().putBoolean(KEY_REGISTERED, false).apply()
    }

    /** True when a token was registered with the server. */
    @JvmStatic
    fun isSet(): Boolean =
        BaseApplication.preferences.getBoolean(KEY_REGISTERED, false) && getRegistrationId() != null
}
