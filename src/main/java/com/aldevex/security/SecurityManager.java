/*
 * Gates the secured login on a brand config flag and performs it. login checks the username, calls
 * LoginService, accepts only a "success" status and only then saves the result to LoginSession.
 * isEnabled and isLoggedIn are static reads of config and session, so they work without the
 * singleton.
 */
package com.aldevex.security;

import android.text.TextUtils;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginService;
import com.aldevex.models.Login;

import java.io.IOException;

import config.AppConfig;
import session.LoginSession;

/**
 * The secured login of brands that need one (mraSecurityEnabled): logs in against the app's server
 * and keeps the accepted login in LoginSession.
 */
public class SecurityManager {

    private static final SecurityManager INSTANCE = new SecurityManager();

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    public static boolean isEnabled() {
        return AppConfig.getInstance().isEnabled("mraSecurityEnabled");
    }

    public static boolean isLoggedIn() {
        return LoginSession.isLoggedIn();
    }

    /**
     * Logs in; any failure, the network's included, is an AldeVexException.
     */
    public void login(String username, String password) throws AldeVexException {
        if (TextUtils.isEmpty(username)) {
            throw new AldeVexException("No user name to log in with");
        }
        Login login;
        try {
            login = new LoginService().login(username, password, null);
        } catch (IOException e) {
            throw new AldeVexException(e.getMessage());
        }
        // The literal comes first so a null status fails the check instead of throwing.
        if (login == null || !"success".equals(login.getStatus())) {
            throw new AldeVexException("Login failed");
        }
        // Reached only after success, so a failed attempt leaves any saved session untouched.
        LoginSession.save(username, password, null, login, true);
    }
}
