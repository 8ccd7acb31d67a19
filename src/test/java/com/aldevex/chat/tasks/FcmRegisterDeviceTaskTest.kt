/*
 * Checks device push-token registration against a stub backend. The register helper starts
 * FcmRegisterDeviceTask and blocks until its callback reports a result and a message. Each test
 * then compares that pair with what the token store and the backend recorded. On success the
 * Firebase token must be kept locally and saved on the server under the app's device id, with
 * platform android. When the device id is removed, the server refuses the registration and nothing
 * is stored.
 */
package com.aldevex.chat.tasks

import com.aldevex.BaseApplication
import com.aldevex.stub.StubBackend
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import push.PushTokenStore
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FcmRegisterDeviceTaskTest {

    private fun register(): Pair<FcmRegisterDeviceTask.Result?, String?> {
        // Capacity one is enough because the callback is expected to fire once; put hands the pair
        // from whichever thread runs the callback over to the test thread.
        val results = ArrayBlockingQueue<Pair<FcmRegisterDeviceTask.Result?, String?>>(1)
        FcmRegisterDeviceTask.register(callback = object : FcmRegisterDeviceTask.Callback {
            override fun onRegistered(result: FcmRegisterDeviceTask.Result?, message: String?) {
                results.put(result to message)
            }
        })
        // Waits at most ten seconds. poll returns null on timeout, so the !! turns a callback that
        // never came into a failing NullPointerException instead of a hung test.
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun sendsThisDevicesTokenAndStoresIt() {
        val backend = StubBackend.start().pointApp()
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(FcmRegisterDeviceTask.Result.SUCCESS to token, register())
        assertTrue(PushTokenStore.isSet())
        assertEquals(token, PushTokenStore.getRegistrationId())
        val stored = backend.store().find("push_tokens", "deviceId", BaseApplication.preferences.getString("deviceId", null))
        assertEquals(token, stored.getString("token"))
        assertEquals("android", stored.getString("platform"))
    }

    @Test
    fun aRefusedTokenIsAnError() {
        StubBackend.start().pointApp()
        // the server refuses a registration without a device id
        BaseApplication.preferences.edit().remove("deviceId").commit()
        val (result, message) = register()
        assertEquals(FcmRegisterDeviceTask.Result.ERROR, result)
        assertEquals("A token and a device id are required", message)
        assertFalse(PushTokenStore.isSet())
    }
}
