/*
 * Tests web sign-in from the map screen's menu. LoginWebFragment's WebView loads the configured
 * login URL. signIn posts the form straight to the stub over HTTP and returns the next URL the
 * reply names. That URL is handed to the WebView's client, and the test waits for LoginSession to
 * report a login. It then checks the stored token and that the sign-in screen has closed.
 */
package com.aldevex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.maps.PropertyMapActivity;
import com.aldevex.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.*;
import java.nio.charset.*;
import java.util.regex.*;

import config.AppConfig;
import session.LoginSession;

@RunWith(RobolectricTestRunner.class)
public class LoginWebFragmentTest {

    /** Signs in on the backend's web form and returns where the page goes next. */
    private static String signIn(String base, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/web/login").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String page = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The capture runs to the next quote and is a path, so base is prefixed. A reply with no
        // url= value, as with a refused password, gives null.
        Matcher next = Pattern.compile("url=([^\"]+)").matcher(page);
        return next.find() ? base + next.group(1) : null;
    }

    @Test
    public void signInFromTheLaunchersMenuStoresTheIdToken() throws Exception {
        String base = StubBackend.start().pointApp().url();
        AppConfig.getInstance().put("mraWebUserLoginUrl", base + "/web/login");
        PropertyMapActivity activity = Robolectric.buildActivity(PropertyMapActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_sign_in);
        Host.idle();
        LoginWebFragment login = (LoginWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.user_account_fragment_container);
        WebView webView = login.requireView().findViewById(R.id.web_view);
        assertEquals(base + "/web/login", shadowOf(webView).getLastLoadedUrl());

        // a wrong password stays on the form; the right one goes on to registration_finished
        assertEquals(null, signIn(base, "username=pat.morgan%40example.com&password=nope"));
        String next = signIn(base, "username=pat.morgan%40example.com&password=harbor-view-7");
        assertTrue(next.contains("registration_finished#id_token="));

        // A true return means the client handles the registration_finished URL itself instead of
        // letting the WebView load it. That handling is what leads to the stored token checked
        // below.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next));
        Host.waitFor(LoginSession::isLoggedIn);
        assertEquals("tok-pat-5f2c", BaseApplication.getPreferences().getString("token", null));
        // with no history in the web view the sign-in screen closes
        assertTrue(login.isRemoving() || !login.isAdded());
    }
}
