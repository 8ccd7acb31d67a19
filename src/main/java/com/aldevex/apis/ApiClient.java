package com.aldevex.apis;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.http.exceptions.NotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import config.AppConfig;
import session.LoginSession;

/** The client of the app's MLS server. */
public class ApiClient {

    private static ApiClient instance;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** The body of an answered request; a non-2xx status throws (404 as NotFoundException). */
    public static String readBody(HttpURLConnection conn) throws IOException, AldeVexException {
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new NotFoundException(conn.getURL().toString());
        }
        if (code < 200 || code >= 300) {
            throw new AldeVexException(code, conn.getResponseMessage());
        }
        return readStream(conn.getInputStream());
    }

    public static String readStream(InputStream inputStream) {
        return HttpUtils.readStream(inputStream);
    }

    public boolean isLoggedIn() {
        return LoginSession.isLoggedIn();
    }

    public boolean isPaginationEnabled() {
        return AppConfig.getInstance().isEnabled("mraCartPagination");
    }
}
