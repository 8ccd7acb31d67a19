/*
 * Submits a request through VowRequestService to the URL configured under mraVowRequestUrl. It
 * checks the stored body, the HTTP method and the parsed status, and confirms that nothing is sent
 * when no URL is configured.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldevex.models.ResponseStatus;
import com.aldevex.stub.StubBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class VowRequestServiceTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        backend = StubBackend.start().pointApp();
    }

    @Test
    public void postsAppAndroidWithTheRequestData() throws Exception {
        // The request URL comes only from config.
        AppConfig.getInstance().put("mraVowRequestUrl", backend.url() + "/vow/request");

        // The password is sent as given, spaces included, and the stub echoes the full name in its
        // message.
        ResponseStatus status = new VowRequestService().submitVowRequest("s3cret pass", "Robin Ayers", "tok-9");

        assertTrue(status.isSuccess());
        assertEquals("Request received for Robin Ayers", status.getMessage());
        JSONObject stored = backend.store().list("vow_requests").getJSONObject(0);
        // An app field set to android is added beside the caller's values.
        assertEquals("android", stored.getString("app"));
        assertEquals("s3cret pass", stored.getString("password"));
        assertEquals("tok-9", stored.getString("token"));
        assertEquals("POST", backend.requests().get(0).method);
    }

    @Test
    public void returnsTheServersRefusal() throws Exception {
        AppConfig.getInstance().put("mraVowRequestUrl", backend.url() + "/vow/request");

        // An empty password with a null token makes the stub refuse. The refusal comes back as
        // status "error" with the server's message, not as an exception.
        ResponseStatus status = new VowRequestService().submitVowRequest("", "Robin Ayers", null);

        assertEquals("error", status.getStatus());
        assertEquals("A password and full name are required", status.getErrorMessage());
    }

    @Test
    public void sendsNothingWithoutARequestUrl() throws Exception {
        // With no URL the service returns a status whose fields are unset, and the backend sees no
        // request at all.
        ResponseStatus status = new VowRequestService().submitVowRequest("pw", "Robin Ayers", "tok-9");

        assertNull(status.getStatus());
        assertTrue(backend.requests().isEmpty());
    }
}
