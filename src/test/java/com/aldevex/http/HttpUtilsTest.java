/*
 * Checks the static helpers of HttpUtils under Robolectric: the header map built from shared
 * preferences, the device type on a tablet-sized configuration, which URLs count as the app's own
 * servers, and form encoding of name-value pairs.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldevex.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void buildsTheStandardHeaders() {
        // With no stored deviceId the X-Udid header is the empty string rather than missing.
        // commit makes the removal take effect before the headers are built.
        BaseApplication.getPreferences().edit().remove("deviceId").commit();

        Map<String, String> headers = HttpUtils.buildHeaders(BaseApplication.getPreferences());

        // Eight entries are built, and six of them are checked by value here.
        assertEquals(8, headers.size());
        assertEquals("AldeVex-Android", headers.get("User-Agent"));
        assertEquals("phone", headers.get("X-Device-Type"));
        assertEquals("", headers.get("X-Udid"));
        assertEquals("AldeVex", headers.get("X-App-Name"));
        assertEquals("1.0 (1)", headers.get("X-App-Version"));
        assertEquals("light", headers.get("X-App-Theme"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tellsTabletsApart() {
        // The sw600dp qualifier gives a smallest width of 600dp, which makes the device type
        // "tablet".
        assertEquals("tablet", HttpUtils.buildHeaders(BaseApplication.getPreferences()).get("X-Device-Type"));
    }

    @Test
    public void trustsOnlyTheAppsServers() {
        assertTrue(HttpUtils.isTrustedServer("https://api.estateportal.example/agent"));
        assertTrue(HttpUtils.isTrustedServer("https://propertyfinder.example"));
        assertTrue(HttpUtils.isTrustedServer("http://localhost:41234/user/login"));
        assertTrue(HttpUtils.isTrustedServer("http://10.0.2.2:8080"));
        // A trusted name used only as the start of another host, or with extra letters before it,
        // is not trusted. Text that is not a URL gives false instead of throwing.
        assertFalse(HttpUtils.isTrustedServer("https://estateportal.example.attacker.net"));
        assertFalse(HttpUtils.isTrustedServer("https://myestateportal.example"));
        assertFalse(HttpUtils.isTrustedServer("http://127.0.0.1:41234"));
        assertFalse(HttpUtils.isTrustedServer("not a url"));
    }

    @Test
    public void formEncodesPairs() {
        StringBuilder form = new StringBuilder();
        // Spaces become plus signs, & becomes %26 and a non-ASCII letter becomes its UTF-8 bytes
        // in percent form. Every pair after the first is joined with &.
        HttpUtils.appendParam(form, "q", "Dana & Co");
        HttpUtils.appendParam(form, "full name", "Zoë");
        assertEquals("q=Dana+%26+Co&full+name=Zo%C3%AB", form.toString());
    }
}
