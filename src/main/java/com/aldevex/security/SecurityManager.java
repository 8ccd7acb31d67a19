package com.aldevex.security;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.LoginService;
import com.aldevex.models.Login;

/** Signs the user in to the app's server. */
public class SecurityManager {
    private static SecurityManager instance;

    public static synchronized SecurityManager getInstance() {
        if (instance == null) {
            instance = new SecurityManager();
        }
        return instance;
    }

    /** Throws when the server refuses the credentials or cannot be reached. */
    public void login(String username, String password) throws AldeVexException {
        Login login;
        try {
            login = new LoginService().login(username, password, null);
        } catch (java.io.IOException e) {
            throw new AldeVexException(e.getMessage());
        }
        if (login == null || !"success".equals(login.getStatus())) {
            throw new AldeVexException("Invalid username or password");
        }
    }
}
