/*
 * Posts through LocationAwareHttpService to the stub backend and checks what arrived there. The
 * zip code and MLS number saved in preferences travel alongside the standard headers, and empty
 * strings go out when neither is saved.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldevex.BaseApplication;
import com.aldevex.models.ResponseStatus;
import com.aldevex.stub.StubBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LocationAwareHttpServiceTest {
    private StubBackend backend;

    @Before
    public void setUp() {
        // pointApp directs the app's requests to the stub, and url() gives the stub's base
        // address.
        backend = StubBackend.start().pointApp();
    }

    @Test
    public void sendsTheStoredLocationBesideTheStandardHeaders() throws Exception {
        // The backend stores these two preference values as location and mls in its locations
        // list.
        BaseApplication.getPreferences().edit().putString("lastZipcode", "03801").putString("lastMls", "NH-4471").commit();

        ResponseStatus status = new LocationAwareHttpService().post(backend.url() + "/user/location", new HashMap<>());

        assertTrue(status.isSuccess());
        JSONObject stored = backend.store().list("locations").getJSONObject(0);
        assertEquals("03801", stored.getString("location"));
        assertEquals("NH-4471", stored.getString("mls"));
        StubBackend.Request request = backend.requests().get(0);
        // Compared with the deviceId the preferences hold after the post, so the id the request
        // used must be the stored one.
        assertEquals(BaseApplication.getPreferences().getString("deviceId", null), request.header("X-Udid"));
        assertEquals("AldeVex-Android", request.header("User-Agent"));
    }

    @Test
    public void sendsEmptyValuesWhenNothingIsStored() throws Exception {
        // A null parameter map is accepted, and the request is still sent.
        new LocationAwareHttpService().post(backend.url() + "/user/location", null);

        StubBackend.Request request = backend.requests().get(0);
        assertEquals("", request.header("X-Current-Location"));
        assertEquals("", request.header("X-Last-Mlsnumber"));
    }
}
