/*
 * Fetches the Firebase push token on a new named thread and sends it through a GraphQL mutation,
 * along with the stored device id, platform and supported notification types. It then records the
 * outcome in PushTokenStore and reports it to the optional callback. register is the only entry
 * point; send makes the blocking network call and turns the reply into a Result and message pair.
 * The callback always runs on that worker thread, so callers that touch views must switch threads
 * first.
 */
package com.aldevex.chat.tasks

import app.graphql.input.NotificationTokenInput
import com.aldevex.BaseApplication
import com.aldevex.RegisterNotificationTokenMutation
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.runBlocking
import logging.Logger
import push.PushTokenStore
import kotlin.concurrent.thread

/**
 * Registers this device's push token with the server (RegisterNotificationTokenMutation) on a
 * worker thread, keeps the outcome in PushTokenStore and reports it to the callback on that thread.
 */
class FcmRegisterDeviceTask {

    enum class Result { SUCCESS, ERROR, NO_TOKEN }

    interface Callback {
        fun onRegistered(result: Result?, message: String?)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun register(callback: Callback? = null) {
            // Everything below runs on this new thread, including the callback, so register
            // returns at once to its caller.
            thread(name = "FcmRegisterDeviceTask") {
                val token = FirebaseInstanceId.getInstance().token
                // A missing or empty token ends the run with NO_TOKEN and leaves PushTokenStore
                // untouched, because no registration was attempted.
                if (token.isNullOrEmpty()) {
                    callback?.onRegistered(Result.NO_TOKEN, null)
                    return@thread
                }
                // Any exception from send becomes ERROR with the exception's message, so the store
                // and the callback are still updated after a network failure.
                val (result, message) = try {
                    send(token)
                } catch (e: Exception) {
                    Logger.e(e, "Push token registration failed")
                    Result.ERROR to e.message
                }
                if (result == Result.SUCCESS) {
                    PushTokenStore.setRegistrationId(token)
                    PushTokenStore.onRegistrationSuccess()
                } else {
                    PushTokenStore.onRegistrationError()
                }
                callback?.onRegistered(result, message)
            }
        }

        private fun send(token: String): Pair<Result, String?> {
            val input = NotificationTokenInput(
                deviceId = BaseApplication.preferences.getString("deviceId", null) ?: "",
                environment = "production",
                platform = "android",
                supportedNotificationTypes = listOf("chat", "activity_feed"),
                token = token
            )
            // The worker is a plain thread rather than a coroutine, so runBlocking waits for the
            // suspending Apollo call on it.
            val response = runBlocking {
                BaseApplication.instance.apolloClient.mutation(RegisterNotificationTokenMutation(input)).execute()
            }
            val registered = response.data?.setNotificationTokenDetails?.notificationToken?.token
            // Success needs the server to return the same token it was sent; a missing data path
            // or a different token counts as an error.
            return if (registered == token) {
                Result.SUCCESS to token
            } else {
                // The first GraphQL error message is reported if there is one, otherwise a fixed
                // text.
                Result.ERROR to (response.errors?.firstOrNull()?.message ?: "The server did not register the token")
            }
        }
    }
}
