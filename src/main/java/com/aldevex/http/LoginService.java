/*
 * Logs a user in by posting username, password and token as a form and reading the JSON answer
 * into a Login. The parser catches every exception and returns null, so the declared
 * AldeVexException and IOException can only come from postForm itself.
 */
package com.aldevex.http;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.Login;

import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginService extends BaseHttpService {

    /** Posts the credentials to {base URL}/user/login; null when the answer is not JSON. */
    public Login login(String username, String password, String token) throws AldeVexException, IOException {
        // LinkedHashMap keeps insertion order, so the fields reach postForm as username, password,
        // token.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("username", username);
        form.put("password", password);
        form.put("token", token);
        return postForm(BaseApplication.getBaseUrl() + "/user/login", form, in -> {
            try {
                JSONObject jo = new JSONObject(HttpUtils.readStream(in));
                // isNull is true both for a missing key and for JSON null, so either case gives a
                // null field instead of a string.
                return new Login(jo.isNull("status") ? null : jo.optString("status"),
                        jo.isNull("token") ? null : jo.optString("token"));
            } catch (Exception e) {
                return null;
            }
        });
    }
}
