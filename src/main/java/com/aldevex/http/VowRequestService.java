/*
 * Submits a password, full name and token to the URL configured under mraVowRequestUrl and returns
 * the mapped response status.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.ResponseStatusMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import config.AppConfig;

public class VowRequestService extends BaseHttpService {
    /**
     * Fetched when the service is built and reused for every submission.
     */
    private AppConfig settings = AppConfig.getInstance();

    public ResponseStatus submitVowRequest(String password, String fullName, String token)
            throws IOException, AldeVexException {
        String url = settings.getString("mraVowRequestUrl");

        // When no URL is configured, no request is made and a new ResponseStatus is returned.
        if (!TextUtils.isEmpty(url)) {
            Map<String, String> params = new HashMap();
            params.put("app", "android");
            // Called on this instance before requestWithParams, so the credentials are handed over
            // before the request is sent.
            setRequestData(password, fullName, token);
            return requestWithParams(url, params, new ResponseStatusMapper());
        }

        return new ResponseStatus();
    }
}
