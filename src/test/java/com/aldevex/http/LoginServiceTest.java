/*
 * Logs in against the stub backend through LoginService, either by email and password or by token
 * alone, and reads the status and token from the returned Login.
 */
package com.aldevex.http;

import static org.junit.Assert.assertEquals;

import com.aldevex.models.Login;
import com.aldevex.stub.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Before
    public void setUp() {
        StubBackend.start().pointApp();
    }

    @Test
    public void logsInWithPasswordOrToken() throws Exception {
        // An empty token selects the password login, and the stub answers with a token for this
        // account.
        Login byPassword = new LoginService().login("pat.morgan@example.com", "harbor-view-7", "");
        assertEquals("success", byPassword.getStatus());
        assertEquals("tok-pat-5f2c", byPassword.getToken());
        // Empty email and password with a token still succeed.
        assertEquals("success", new LoginService().login("", "", "tok-lee-91ab").getStatus());
    }

    @Test
    public void reportsARefusedLogin() throws Exception {
        // A wrong password yields status "failed" rather than an exception.
        assertEquals("failed", new LoginService().login("pat.morgan@example.com", "wrong", "").getStatus());
    }
}
