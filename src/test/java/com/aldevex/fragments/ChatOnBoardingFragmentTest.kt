/*
 * Runs the chat onboarding flow hosted in ChatContainerActivity, with the steps supplied by a stub
 * backend. setUp opens the screen as the launcher does and waits for the first two messages and
 * two buttons. The getters always read the current activity and its single fragment, so they stay
 * valid after recreate. answer waits until the input is shown and enabled before typing and
 * sending, because the input is only usable while a step asks for text. tearDown destroys the
 * screen after each test.
 */
package com.aldevex.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.StartupServiceTest.Companion.waitUntil
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.chat.on_boarding.models.OnBoardingInput
import com.aldevex.events.AccountEvent
import com.aldevex.stub.StubBackend
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChatOnBoardingFragmentTest {

    private lateinit var backend: StubBackend
    private lateinit var host: ActivityController<ChatContainerActivity>

    private val activity get() = host.get()
    /**
     * single() throws unless the manager holds exactly one fragment.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.single() as ChatOnBoardingFragment
    private val buttons get() = activity.findViewById<ViewGroup>(R.id.chat_button_container)
    private val input get() = activity.findViewById<EditText>(R.id.chat_input)
    private fun messages() = fragment.conversation.messages.map { it.text }

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        // as the launcher opens it at startup stage 1
        val app = BaseApplication.instance
        host = Robolectric.buildActivity(ChatContainerActivity::class.java,
            Intent(app, ChatContainerActivity::class.java).putExtra("openOnBoarding", true)).setup()
        // The first server step is expected to show two messages and two choice buttons.
        waitUntil { buttons.childCount == 2 && messages().size == 2 }
    }

    /** Stops the screen, so its fragment leaves the event bus. */
    @After
    fun tearDown() {
        host.pause().stop().destroy()
    }

    private fun answer(text: String) {
        waitUntil { input.isShown && input.isEnabled }
        input.setText(text)
        activity.findViewById<View>(R.id.chat_send).performClick()
    }

    @Test
    fun stepsFromTheServerRunToTheLogin() {
        assertEquals("Hi! I'm the assistant of your agent.", messages()[0])
        buttons.getChildAt(0).performClick()
        waitUntil { messages().lastOrNull() == "What's your name?" }
        // The chosen button's label is echoed as the third message.
        assertEquals("Let's go", messages()[2])

        // back goes to the buttons again
        activity.onBackPressed()
        // Back inside the flow returns to the previous step instead of closing the screen.
        assertFalse(activity.isFinishing)
        waitUntil { buttons.isShown && buttons.getChildAt(0).isEnabled }
        buttons.getChildAt(0).performClick()
        answer("Robin")

        // the permission step asks, then replays with the result
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // After the name step the flow requests the contacts permission. It only moves on once the
        // result is delivered through onRequestPermissionsResult.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        waitUntil { messages().contains("Nice to meet you, Robin!") }
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil { messages().lastOrNull() == "What's your email address?" }

        answer("pat.morgan")
        // An answer without an @ is rejected with a message that quotes it, and the same input
        // stays open.
        waitUntil { messages().lastOrNull() == "pat.morgan does not look like an email address." }
        answer("pat.morgan@example.com")
        answer("wrong-password")
        val error = activity.getString(R.string.error_server_code_2)
        waitUntil { messages().lastOrNull() == error }
        // The wrong password appears masked, one bullet per character: 14 bullets for the
        // 14-character answer.
        assertTrue(messages().contains("\u2022".repeat(14)))

        activity.onBackPressed()
        // Back after the server error reopens the password input, hinted Password; the correct
        // answer then finishes the activity with RESULT_OK.
        waitUntil { input.isShown && input.isEnabled }
        assertEquals("Password", input.hint)
        answer("harbor-view-7")
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun anAccountEventSubmitsTheStoredLogin() {
        BaseApplication.preferences.edit().putString("username", "lee.chen@example.com")
            .putString("password", "maple-ridge-3").commit()
        // Posting an AccountEvent makes the fragment submit the login stored in preferences and
        // finish. The sent body must mark broker registration as true.
        EventBus.post(AccountEvent(2, 1))
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sent = backend.requests().first { it.path == "/chat/onboarding" && it.body.contains("email") }.body
        assertTrue(sent.contains("\"broker-registration-status\":true"))
    }

    @Test
    fun theStepSurvivesRecreation() {
        buttons.getChildAt(0).performClick()
        waitUntil { input.isShown }
        val sent = backend.requests().size
        // After recreate the fragment must resume at the name step, and an unchanged request count
        // shows no step was fetched again.
        host.recreate()
        assertEquals("name", (fragment.currentAction as OnBoardingInput).step)
        waitUntil { input.isShown }
        assertEquals("Your name", input.hint)
        assertEquals(sent, backend.requests().size)
    }
}
