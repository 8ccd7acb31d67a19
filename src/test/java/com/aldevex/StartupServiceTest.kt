/*
 * Runs StartupService under Robolectric against a StubBackend. It checks what the service posts to
 * the EventBus, which requests it sends, and what it leaves in preferences and session state.
 * runService starts the service through StartupService.start, takes the queued intent and plays
 * the host, then pumps the main looper until the service stops itself. Events is registered before
 * each test and removed after it, so the posted list holds only that test's stage strings and
 * event objects. waitUntil sits in the companion object so that other screen tests can share it.
 */
package com.aldevex

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.aldevex.analytics.HsAnalytics
import com.aldevex.models.Agent
import com.aldevex.stub.StubBackend
import config.AppConfig
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
import events.StartupStageEvent
import favorites.AgentFavorites
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import push.PushTokenStore
import session.LoginSession

@RunWith(RobolectricTestRunner::class)
class StartupServiceTest {

    /** What StartupService posts, as the launcher would receive it. */
    class Events {
        /**
         * A synchronized list, so posts from other threads and the test's reads never interleave
         * inside the list.
         */
        val posted: MutableList<Any> = java.util.Collections.synchronizedList(ArrayList())
        /**
         * Stages are stored as strings such as "stage 2", so a whole sequence can be compared with
         * a single listOf.
         */
        fun onEvent(e: StartupStageEvent) { posted.add("stage ${e.stage}") }
        fun onEvent(e: ErrorEvent) { posted.add(e) }
        fun onEvent(e: ServerMessageBatch) { posted.add(e) }
    }

    private val app: BaseApplication get() = RuntimeEnvironment.getApplication() as BaseApplication
    private val events = Events()
    private lateinit var backend: StubBackend
    private val prefs get() = BaseApplication.preferences

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        EventBus.register(events)
    }

    @After
    fun tearDown() = EventBus.unregister(events)

    /** Starts the service the way the app does and lets the host run it to its end. */
    private fun runService(userHasSeenServerMessage: Boolean): org.robolectric.android.controller.ServiceController<StartupService> {
        StartupService.start(app, userHasSeenServerMessage)
        // start only queues the intent; the service does not run until the test builds it from
        // that intent.
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(StartupService::class.java, intent).create().startCommand(0, 1)
        // Waits for the service's own stopSelf, so the work it does before stopping has finished
        // when the asserts run.
        waitUntil { shadowOf(controller.get()).isStoppedBySelf }
        return controller
    }

    private fun paths() = backend.requests().map { it.path }

    @Test
    fun storedLoginIsSavedOnSuccessClearedOtherwiseAndSkippedWithoutCredentials() {
        // With no username or password stored, no /user/login request is made.
        StartupService.loginWithStoredCredentials(prefs)
        assertTrue(paths().none { it == "/user/login" })
        prefs.edit().putString("username", "pat.morgan@example.com").putString("password", "harbor-view-7").commit()
        StartupService.loginWithStoredCredentials(prefs)
        assertTrue(LoginSession.isLoggedIn())
        // A wrong password, with no token left to use, ends with the session logged out.
        prefs.edit().putString("password", "wrong").remove("token").commit()
        StartupService.loginWithStoredCredentials(prefs)
        assertFalse(LoginSession.isLoggedIn())
    }

    @Test
    fun chatOnBoardingWithoutSecurityStoresTheIdentityOnceAndStopsAtStage1() {
        AppConfig.getInstance().put("mraEnableChat", "true")
        AppConfig.getInstance().put("mraChatOnBoardingRequired", "true")
        runService(false)
        // The second run sends no second identity request, so the identity is fetched once and
        // then read from preferences.
        runService(false)
        assertEquals("a101", prefs.getString("agentId", null))
        assertNotNull(prefs.getString("agentMessageId", null))
        assertEquals(1, paths().count { it.startsWith("/agent/identity/") })
        // Each run posts only stage 1 and never reaches stage 2.
        assertEquals(listOf("stage 1", "stage 1"), events.posted)
    }

    @Test
    fun normalPathRunsEveryStartupTaskAndEndsAtStage2() {
        prefs.edit().putString("username", "pat.morgan@example.com").putString("password", "harbor-view-7")
            .putString("agentId", "a102").putString("searchContext", "harbor").commit()
        AppConfig.getInstance().put("mraDynamicSearchContext", "true")
        AppConfig.getInstance().put("mraEnableChat", "true")
        // a bad reply from the message check: startup goes on
        AppConfig.getInstance().put("mraCheckForMessagesUrl", backend.url() + "/startup/no-such-route")
        val controller = runService(false)
        val manager = app.getSystemService(NotificationManager::class.java)
        // While the service lives it shows one notification, with id 42; destroying the service
        // below removes it.
        assertEquals(listOf(42), manager.activeNotifications.map { it.id })

        // Stage 1 is never posted on this path: the run goes from stage 0 straight to stage 2.
        assertEquals(listOf("stage 0", "stage 2"), events.posted)
        assertTrue(LoginSession.isLoggedIn())
        assertEquals("harbor", app.searchContext)
        assertTrue(AgentFavorites.isFavorite(Agent("a102", null)))
        assertNotNull(HsAnalytics.sessionId)
        // The push token may be set only after stopSelf, so the test waits for it instead of
        // asserting at once.
        waitUntil { PushTokenStore.isSet() }
        controller.destroy()
        assertEquals(emptyList<Int>(), manager.activeNotifications.map { it.id })
        // the next start keeps the agent a favorite
        runService(true)
        assertTrue(AgentFavorites.isFavorite(Agent("a102", null)))
    }

    @Test
    fun serverMessagesStopStartupUntilSeen() {
        AppConfig.getInstance().put("mraCheckForMessagesUrl", backend.url() + "/startup/messages/aldevex")
        runService(false)
        // The message batch is the only event, so startup stopped before posting any stage.
        val batch = events.posted.single() as ServerMessageBatch
        assertEquals("Scheduled maintenance", batch.messages[0].title)
        assertEquals("https://www.estateportal.example/status", batch.messages[0].okUrl)

        // once seen, startup skips its tasks and begins at stage 0
        events.posted.clear()
        runService(true)
        assertEquals(listOf("stage 0", "stage 2"), events.posted)
        // Messages already seen are not fetched again: across both runs there is only one request
        // to the messages path.
        assertEquals(1, paths().count { it.startsWith("/startup/messages/") })
    }

    @Test
    fun aStartupErrorPostsErrorEvent6() {
        // Only a username is stored, and the server URL preference sends requests to a path that
        // has no route.
        prefs.edit().putString("username", "pat.morgan@example.com")
            .putString(BaseApplication.SERVER_URL, backend.url() + "/gone").commit()
        runService(false)
        val error = events.posted.single() as ErrorEvent
        // The ErrorEvent is the only event and carries code 6; no stage is posted.
        assertEquals(6, error.code)
        assertFalse(LoginSession.isLoggedIn())
    }

    companion object {
        /** Runs the main looper until [done], for at most 20 s. */
        fun waitUntil(done: () -> Boolean) {
            // The deadline is 20 000 ms. Each pass advances the main looper's clock by 50 ms and
            // then sleeps 10 ms of real time so background threads can progress.
            val end = System.currentTimeMillis() + 20_000
            while (!done()) {
                // Fails the test with "timed out" once the deadline passes, instead of looping for
                // ever.
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
    }
}
