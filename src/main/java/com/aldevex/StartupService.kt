/*
 * Runs the app's startup work on the IntentService worker thread while a low-priority foreground
 * notification is shown. onCreate registers the miscellaneous channel and starts that
 * notification. onHandleIntent first runs performStartupTasks, which covers chat onboarding or
 * stored-credential login, search context, notifications, MLS switching and server messages. If
 * that phase neither stops early nor fails, it then runs the favorite agent, mortgage, analytics,
 * Crashlytics, activity feed and push registration steps. Progress and problems reach the UI only
 * as EventBus posts, and state passes between steps through BaseApplication.preferences.
 */
package com.aldevex

import agents.AgentRepository
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import api.MraApi
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.aldevex.activityfeed.network.ActivityFeedNotificationUtil
import com.aldevex.activityfeed.vm.ActivityFeedViewModel
import com.aldevex.analytics.HsAnalytics
import com.aldevex.apis.ApiClient
import com.aldevex.apis.mra.model.AgentIdentityResponse
import com.aldevex.chat.ChatService
import com.aldevex.chat.tasks.FcmRegisterDeviceTask
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import com.aldevex.http.LoginService
import com.aldevex.models.Agent
import com.aldevex.models.Login
import com.aldevex.security.SecurityManager
import com.aldevex.util.MlsSwitcher
import com.aldevex.util.MortgageUtils
import com.aldevex.util.NotificationUtil
import config.AppConfig
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
import events.StartupStageEvent
import favorites.AgentFavorites
import logging.Logger
import java.io.IOException
import java.util.UUID
import push.PushTokenStore
import session.LoginSession
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StartupService : IntentService("StartupService") {

    /**
     * The same id is used by startForeground in onCreate and by the cancel in onDestroy, so both
     * act on one notification.
     */
    private val foregroundNotificationId = 42

    /**
     * Determines whether the security checks should be performed.
     *
     * @return boolean indicating if security enabled or not
     */
    private val isSecurityEnabled: Boolean
        get() = SecurityManager.isEnabled()

    /**
     * Fetches an agent identity from the server if none is stored yet.
     *
     * @param preferences
     */
    private fun storeAgentIdentity(preferences: SharedPreferences) {
        // The fetch runs only while no agentMessageId is stored. A null or unsuccessful response
        // leaves the preferences untouched, so the fetch is retried on the next start. Stage 1 is
        // posted in every case.
        if (preferences.getString("agentMessageId", null) == null) {
            val apiLevel: String = Build.VERSION.RELEASE
            val response: AgentIdentityResponse? = MraApi.getInstance().fetchAgentIdentity(null, apiLevel)
            if (response != null && response.isSuccess) {
                val editor: SharedPreferences.Editor = preferences.edit()
                editor.putString("agentId", response.agentId)
                editor.putString("agentMessageId", response.messageId)
                editor.apply()
            }
        }
        postStartupStage(1)
    }

    /**
     * Performs the primary startup tasks when the application first starts.
     *
     * @param brand
     * @param preferences
     * @return returns true if performing startup tasks should be short circuited, otherwise false
     * @throws AldeVexException
     * @throws IOException
     */
    @Throws(AldeVexException::class, IOException::class)
    protected fun performStartupTasks(brand: AppConfig, preferences: SharedPreferences): Boolean {
        // Login to chat if needed.
        var shortCircuit = false
        // The onboarding branch runs only when both chat flags are on. Otherwise the
        // stored-credential login runs, unless mraAgentAccessOnly is enabled.
        if (brand.isEnabled("mraEnableChat") && brand.isEnabled("mraChatOnBoardingRequired")) {
            if (!isSecurityEnabled) {
                // Security not supported, manually fetch agent identity
                storeAgentIdentity(preferences)
                // Returning true makes onHandleIntent end the run without stage 0 or stage 2. The
                // search context, notification, MLS and message steps below are skipped as well.
                shortCircuit = true
                return shortCircuit
            } else {
                // Start a new app session before logging in.
                val editor: SharedPreferences.Editor = preferences.edit()
                // Each start on this path writes a fresh random appSession value before the login
                // is attempted.
                editor.putString("appSession", UUID.randomUUID().toString())
                editor.apply()
                if (isSecurityEnabled) {
                    try {
                        // Log in with the stored credentials
                        val username: String? = preferences.getString("username", "")
                        val password: String? = preferences.getString("password", "")
                        SecurityManager.getInstance().login(username, password)
                    } catch (ex: AldeVexException) {
                        // A failed AldeVexException login is not rethrown. The identity fetch runs
                        // instead, which also posts stage 1, and startup continues.
                        ex.printStackTrace()

                        // Fallback to manually fetching agent identity
                        storeAgentIdentity(preferences)
                    }
                }
            }
        } else if (!brand.isEnabled("mraAgentAccessOnly")) {
            // Restore the user's session if they have stored credentials.
            loginWithStoredCredentials(preferences)
        }
        if (brand.isEnabled("mraDynamicSearchContext")) {
            val searchContext: String? = preferences.getString("searchContext", null)
            // The stored searchContext, which may be null, is copied onto the application. The
            // cast requires the running Application to be a BaseApplication.
            val application: BaseApplication = applicationContext as BaseApplication
            application.searchContext = searchContext
        }

        // Setup notifications
        NotificationUtil.get().setup()

        // Start MLS switching if needed
        if (brand.isEnabled("mraMlsSwitchingEnabled")) {
            MlsSwitcher.initialize()
        }

        // Check for any messages from the server to present to the user
        val checkForMessagesUrl = brand.getString("mraCheckForMessagesUrl")
        // A missing or empty URL skips the check. When messages were posted, true is returned, and
        // the rest of the startup waits for a later start(context, true).
        if (!TextUtils.isEmpty(checkForMessagesUrl)) {
            if (fetchServerMessages(checkForMessagesUrl)) {
                shortCircuit = true
                return shortCircuit
            }
        }
        return shortCircuit
    }

    protected fun markAgentFavorite(agentId: String) {
        // The string "0" is treated as no agent and ignored.
        if ("0" == agentId) {
            return
        }
        val agent: Agent? = AgentRepository.getAgent(agentId)
        if (agent != null) {
            // Marks the stored agent a favorite once, keeping the state on later starts; an
            // unknown agent id is ignored.
            val current: Boolean = AgentFavorites.isFavorite(agent)
            if (!current) {
                AgentFavorites.setFavorite(agent, true)
            }
        }
    }

    protected fun postErrorMessage(errorCode: Int, errorTitle: String?, errorMessage: String?) {
        EventBus.post(ErrorEvent(errorCode, errorTitle, errorMessage))
    }

    protected fun postServerMessages(serverMessageBatch: ServerMessageBatch) {
        EventBus.post(serverMessageBatch)
    }

    protected fun postStartupStage(stageKey: Int) {
        EventBus.post(StartupStageEvent(stageKey))
    }

    /**
     * Fetches messages from the server and posts them. Errors are logged.
     *
     * @return true if any messages were found, otherwise false
     */
    @Throws(IOException::class)
    private fun fetchServerMessages(requestUrl: String): Boolean {
        try {
            // An empty body, a transport error or a JSON error is logged and yields false, so
            // startup continues. A body without a messages array throws JSONException and also
            // ends in false.
            val conn = BaseHttpService.getInstance().get(requestUrl)
            val body = ApiClient.readBody(conn)
            if (TextUtils.isEmpty(body)) {
                throw IOException("")
            }
            val json: JSONObject = JSONObject(body)
            val messages: JSONArray = json.getJSONArray("messages")
            // Only a non-empty array produces a batch and returns true. For example, two entries
            // where one is not an object give a batch of one and still return true.
            if (messages.length() > 0) {
                val batch: ServerMessageBatch = ServerMessageBatch()
                for (i in 0 until messages.length()) {
                    val msg: JSONObject? = messages.optJSONObject(i)
                    if (msg != null) {
                        // isNull is true for both absent and JSON-null keys, so missing fields
                        // become Kotlin null rather than the empty string or "null" text that
                        // optString would give.
                        batch.add(
                            if (msg.isNull("title")) null else msg.optString("title"),
                            if (msg.isNull("message")) null else msg.optString("message"),
                            if (msg.isNull("okurl")) null else msg.optString("okurl"),
                            if (msg.isNull("okbutton")) null else msg.optString("okbutton"),
                            if (msg.isNull("cancelbutton")) null else msg.optString("cancelbutton")
                        )
                    }
                }
                postServerMessages(batch)
                return true
            }
        } catch (ex: AldeVexException) {
            Logger.error(ex, "Error while checking for messages from $requestUrl on startup")
        } catch (ex: IOException) {
            Logger.error(ex, "Error while checking for messages from $requestUrl on startup")
        } catch (ex: JSONException) {
            Logger.error(ex, "Error while checking for messages from $requestUrl on startup")
        }
        return false
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // createNotificationChannel runs first so that this channel id is registered before the
        // notification is built with it.
        val builder = NotificationCompat.Builder(getApplicationContext(), "notification_channel_miscellaneous")
            .setContentTitle(getString(R.string.notification_startup_title))
            .setContentText(getString(R.string.notification_startup_text))
            .setSmallIcon(R.drawable.ic_notification_small)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        startForeground(foregroundNotificationId, builder.build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the startup notification once the service is torn down after its intent is
        // handled.
        NotificationManagerCompat.from(getApplicationContext()).cancel(foregroundNotificationId)
    }

    private fun createNotificationChannel() {
        val name = getString(R.string.notification_channel_name_misc)
        val description = getString(R.string.notification_channel_description_misc)
        val channel = NotificationChannel(
            "notification_channel_miscellaneous",
            name,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = description
        // Passing null for the sound makes every notification on this channel silent.
        channel.setSound(null, null)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    override fun onHandleIntent(intent: Intent?) {
        val brand = AppConfig.getInstance()
        val preferences: SharedPreferences = BaseApplication.preferences
        // Skip the startup tasks when the user has already seen the server messages
        val isUserDismissingMessage = intent != null && intent.getBooleanExtra("userHasSeenServerMessage", false)
        // Stop here if the startup tasks were short circuited
        if (!isUserDismissingMessage) {
            try {
                // A true result ends the run here, and no stage 0 or stage 2 event is posted.
                val shortCircuit = performStartupTasks(brand, preferences)
                if (shortCircuit) return
            } catch (ex: AldeVexException) {
                ex.printStackTrace()
                // Each handled failure posts an ErrorEvent with code 6 and the exception message,
                // then ends the run before any stage event.
                postErrorMessage(6, "Error", ex.message)
                return
            } catch (ex: IOException) {
                ex.printStackTrace()
                postErrorMessage(6, "Error", ex.message)
                return
            } catch (ex: Resources.NotFoundException) {
                ex.printStackTrace()
                postErrorMessage(6, "Error", ex.message)
                return
            }
        }
        // Stage 0 marks the end of the first phase, and stage 2 at the end marks completion. Both
        // are also reached when the user has already seen the server messages.
        postStartupStage(0)
        // The agentId is the one stored by storeAgentIdentity, if that step ever succeeded.
        val agentId: String? = preferences.getString("agentId", null)
        if (agentId != null) {
            markAgentFavorite(agentId)
        }

        // Refresh mortgage rates if needed
        MortgageUtils.refresh()

        // Start the analytics session
        HsAnalytics.startSession()

        // Add user info to Crashlytics if available
        val username: String? = preferences.getString("username", null)
        // The key is set only when Crashlytics is enabled and a username is stored.
        if (BaseApplication.isCrashlyticsEnabled() && username != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", username)
        }
        // Do any necessary activity feed startup
        if (ActivityFeedViewModel.isEnabled()) {
            // Init notifications if enabled.
            ActivityFeedNotificationUtil.show()
        }

        // Registering the device for push notifications needs a valid chat login.
        if (brand.isEnabled("mraEnableChat")) {
            // Device registration happens only when the chat login validates. The callback passed
            // to it only logs the outcome.
            val response = ChatService.getInstance().validateLogin()
            val isValidLogin: Boolean = response.result
            if (isValidLogin) {
                FcmRegisterDeviceTask.register(callback = PushRegistrationCallback())
            } else {
                Logger.debug("Skipping register device for push notifications since there is not a valid chat login.")
            }
        }
        postStartupStage(2)
    }

    internal class PushRegistrationCallback : FcmRegisterDeviceTask.Callback {
        /**
         * Only logs the result, whether a push token is stored, the instance id token and the
         * registration id. Nothing else acts on them here.
         */
        override fun onRegistered(result: FcmRegisterDeviceTask.Result?, instanceIdToken: String?) {
            Logger.info("Push registration result: $result")
            Logger.info("Push token set? %s", PushTokenStore.isSet())
            Logger.info("Push token instance id: $instanceIdToken")
            Logger.info("Push registration id: %s", PushTokenStore.getRegistrationId())
        }
    }

    companion object {
        /**
         * Restores the login session from the stored credentials, clearing it when the login fails.
         */
        @JvmStatic
        @Throws(AldeVexException::class, IOException::class)
        fun loginWithStoredCredentials(preferences: SharedPreferences) {
            val loginService: LoginService
            val username: String? = preferences.getString("username", "")
            val password: String? = preferences.getString("password", "")
            val token: String? = preferences.getString("token", "")
            // A login is attempted when either a username or a token is stored. With neither, the
            // session is left as it is. For example, an empty username with a stored token still
            // logs in.
            if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(token)) {
                // Have valid credentials, restore login
                loginService = LoginService()
                val login: Login? = loginService.login(username, password, token)
                // Only a status exactly equal to "success" saves the session. A null login, a null
                // status or any other status clears it. Exceptions from the login propagate to the
                // caller.
                if (login != null && login.status != null && "success" == login.status) {
                    LoginSession.save(username, password, token, login, false)
                } else {
                    LoginSession.clear()
                }
            }
        }

        /**
         * Pass true after the user has dismissed the server messages, so the next run skips
         * performStartupTasks and goes straight to stage 0.
         */
        fun start(context: Context, userHasSeenServerMessage: Boolean) {
            val intent: Intent = Intent(context, StartupService::class.java)
            intent.putExtra("userHasSeenServerMessage", userHasSeenServerMessage)
            context.startService(intent)
        }
    }
}
