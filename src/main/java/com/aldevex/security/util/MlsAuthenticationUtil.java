/*
 * Static accessors over the app's SharedPreferences for the MLS login. getCredentials wraps the
 * stored username and password, setAuthenticated stamps the sign-in time, and
 * isAuthenticationExpired measures that stamp against a window the caller gives. No method here
 * writes the username.
 */
package com.aldevex.security.util;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;

import java.util.concurrent.TimeUnit;

/**
 * The stored MLS login, kept in the app preferences under "mlsUsername", "mlsPassword" and
 * "mlsAuthenticatedAt" (epoch millis of the last MLS sign-in).
 */
public class MlsAuthenticationUtil {

	private static final String KEY_USERNAME = "mlsUsername";
	private static final String KEY_PASSWORD = "mlsPassword";
	private static final String KEY_AUTHENTICATED_AT = "mlsAuthenticatedAt";

	private static SharedPreferences preferences() {
		return BaseApplication.getPreferences();
	}

	public static String getMlsUsername() {
		return preferences().getString(KEY_USERNAME, null);
	}

	public static String getMlsPassword() {
		return preferences().getString(KEY_PASSWORD, null);
	}

	/** Keeps the MLS password the user typed in, beside the stored MLS username. */
	public static void setMlsPassword(String password) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		preferences().edit().putString(KEY_PASSWORD, password).apply();
	}

	/** Never null; its parts are null when no MLS login is stored. */
	public static Credentials getCredentials() {
		return new Credentials(getMlsUsername(), getMlsPassword());
	}

	/** Records now as the time of the last MLS sign-in. */
	public static void setAuthenticated() {
		preferences().edit().putLong(KEY_AUTHENTICATED_AT, System.currentTimeMillis()).apply();
	}

	/** True when there is no sign-in time or it is more than the given hours old. */
	public static boolean isAuthenticationExpired(Long hours) {
		long at = preferences().getLong(KEY_AUTHENTICATED_AT, 0L);
		// The comparison is strict: with hours 24, a stamp exactly 24 hours old is still valid and
		// one a millisecond older is expired. The boxed hours must not be null.
		return at == 0L || System.currentTimeMillis() - at > TimeUnit.HOURS.toMillis(hours);
	}
}
