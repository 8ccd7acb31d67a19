/*
 * Tests ChatContainerActivity against a StubBackend. It covers the conversation list that
 * refreshes by polling, a single conversation's messages, and what a refused chat login does. Each
 * test signs in by storing credentials and resetting ChatService, so no chat login carries over
 * between tests. The list test swaps SyncScheduler's executor so that it polls within
 * milliseconds. It then adds a conversation to the backend's store and waits for the next poll to
 * show it. waitUntil from StartupServiceTest pumps the main looper while background work runs.
 */
package com.aldevex.activities

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.StartupServiceTest.Companion.waitUntil
import com.aldevex.chat.ChatService
import com.aldevex.chat.SyncScheduler
import com.aldevex.fragments.BaseChatFragment
import com.aldevex.stub.StubBackend
import com.aldevex.widgets.MultiAvatarView
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChatContainerActivityTest {
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        signIn("harbor-view-7")
    }

    private fun signIn(password: String) {
        BaseApplication.preferences.edit().putString("username", "pat.morgan@example.com").putString("password", password).commit()
        // reset drops the earlier chat login before validateLogin runs again with the password
        // just stored.
        ChatService.getInstance().reset()
        ChatService.getInstance().validateLogin()
    }

    /**
     * Reads the names text of one row from the views the ListView has laid out, so i must be a row
     * currently on screen.
     */
    private fun row(list: ListView, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.contact_names).text.toString()

    /**
     * Collects the tag of each child of the row's MultiAvatarView, in order.
     */
    private fun avatars(list: ListView, i: Int) =
        list.getChildAt(i).findViewById<MultiAvatarView>(R.id.avatar_container).let { v -> (0 until v.childCount).map { v.getChildAt(it).tag } }

    /**
     * Counts how many times the conversations endpoint has been requested so far.
     */
    private fun polls() = backend.requests().count { it.path == "/chat/conversations" }

    @Test
    fun theListShowsTheConversationsAndThePollsWhileItShows() {
        // the scheduler's 30 s as 30 ms
        SyncScheduler::class.java.getDeclaredField("executor").apply { isAccessible = true }.set(SyncScheduler.getInstance(),
            object : ScheduledThreadPoolExecutor(1) {
                // Only scheduleWithFixedDelay is overridden; it keeps the delay numbers but reads
                // them in milliseconds.
                override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
                    super.scheduleWithFixedDelay(command, initialDelay, delay, TimeUnit.MILLISECONDS)
            })
        val host = Robolectric.buildActivity(ChatContainerActivity::class.java).setup()
        val list = host.get().findViewById<ListView>(R.id.chat_list)
        waitUntil { list.childCount == 1 }
        assertEquals("Ann Buyer", row(list, 0))
        assertFalse(list.getChildAt(0).findViewById<TextView>(R.id.chat_timestamp).text.isEmpty())
        assertEquals(listOf("https://avatars.example/ann.png"), avatars(list, 0))

        // Adding straight to the backend's store means the new conversation can appear only
        // through a later poll, so the second row proves that polling runs.
        backend.store().list("chat_conversations").put(JSONObject("""{"postId": "post-3", "chatToUrl": "https://chat.example/c/post-3",
            "participantIds": ["u-lee", "u-pat"], "messages": [{"uuid": "m9", "senderUuid": "u-lee", "text": "Hi", "sentTime": 1765200000000}]}"""))
        waitUntil { list.childCount == 2 }
        assertEquals("Lee Chen", row(list, 1))
        // The new conversation's row shows no avatars.
        assertEquals(emptyList<Any>(), avatars(list, 1))

        list.performItemClick(list.getChildAt(0), 0, 0)
        val opened = shadowOf(host.get()).nextStartedActivity
        assertTrue(opened.getBooleanExtra("openMessageFragment", false))
        // Clicking the first row opens the conversation screen with the message fragment flag set
        // and that conversation's chat address as selectedConversation.
        assertEquals("https://chat.example/c/post-1", opened.getStringExtra("selectedConversation"))

        // no polls once the list has left
        host.pause().stop()
        // Waits 100 ms for any poll already under way, then takes the count. During the next 200
        // ms, a poll every 30 ms would have added about six more.
        Thread.sleep(100)
        val polled = polls()
        Thread.sleep(200)
        assertEquals(polled, polls())
    }

    @Test
    fun aConversationShowsItsMessages() {
        // The two extras open the message fragment directly on one conversation, named by its chat
        // address.
        val intent = Intent(BaseApplication.instance, ChatContainerActivity::class.java)
            .putExtra("openMessageFragment", true).putExtra("selectedConversation", "https://chat.example/c/post-1")
        val activity = Robolectric.buildActivity(ChatContainerActivity::class.java, intent).setup().get()
        val messages = activity.findViewById<RecyclerView>(R.id.chat_recycler_view)
        // Three items in the adapter means that the conversation's messages have loaded.
        waitUntil { messages.adapter!!.itemCount == 3 }
        val fragment = activity.supportFragmentManager.fragments.single() as BaseChatFragment
        assertEquals("Great, see you at 11.", fragment.conversation.messages[2].text)
        // named from the phone book, which without its permission gives the number
        assertEquals("5550101000", fragment.conversation.getConversationTitle(fragment.chatUser))

        // a refused login closes the screen with the chat sign-in error
        signIn("wrong")
        // signIn has already run validateLogin with the wrong password, so this screen starts with
        // a refused login.
        val refused = Robolectric.buildActivity(ChatContainerActivity::class.java, intent).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        // The screen finishes after the dialog is dismissed.
        waitUntil { refused.isFinishing }
    }
}
