package com.aldevex.contacts.vm

import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.contacts.vm.ContactDetailViewModel.FabMode
import com.aldevex.stub.StubBackend
import com.aldevex.util.DateFormatter
import com.aldevex.util.loading.LoadingUIElement
import com.aldevex.util.loading.UserMessage
import config.AppConfig
import model.Contact
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import state.BooleanResponse
import state.DataResponse
import state.Failure
import java.net.ServerSocket
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ContactDetailViewModelTest {
    private lateinit var backend: StubBackend
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        BaseApplication.preferences.edit().putString("agentId", "agent-1").commit()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    private fun vm(contactId: String?, name: String? = "Fallback") =
        ViewModelProvider(activity, ContactDetailViewModelFactory(activity.application, contactId, name, contactId ?: "new"))
            .get(contactId ?: "none", ContactDetailViewModel::class.java)

    private fun mlsLogin() = BaseApplication.preferences.edit()
        .putString("mlsUsername", "pmorgan-mls").putString("mlsPassword", "matrix-4411").commit()

    /** Observes, then runs the main looper until the value satisfies [done] (5 s at most). */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean = { it != null }): T? {
        observeForever { }
        val end = System.currentTimeMillis() + 5000
        while (!done(value) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return value
    }

    private fun operations() = backend.requests().map { JSONObject(it.body).optString("operationName") }

    private fun stored(id: String) = backend.store().find("contacts", "id", id)

    @Test
    fun loadsTheContactWithTheQueryTheFlagsAndLoginChoose() {
        val vm = vm("c2")
        assertEquals("Bob Ray", vm.displayName.await())
        assertEquals("Bob Ray", vm.title.await())
        assertEquals("Bob Ray", vm.subtitle.await())
        assertEquals("From your MLS", vm.sourceDescription.await())
        assertEquals(true, vm.hasContact.await())
        assertEquals(listOf("Contact"), operations())

        AppConfig.getInstance().put("mraEnableContactEmails", "true")
        vm("c1").contact.await()
        mlsLogin()
        assertEquals("eve@example.com", vm("c5").contact.await()!!.emails.single())
        AppConfig.getInstance().put("mraEnableContactEmails", "false")
        AppConfig.getInstance().put("mraEnableContactChats", "true")
        vm("c4").contact.await()
        assertEquals(listOf("Contact", "Contact", "ContactEmails", "ContactChats"), operations())
    }

    @Test
    fun aGraphQlErrorFailsContactDetailAndNoIdGivesAnEmptyContact() {
        val missing = vm("nope")
        missing.contact.await { missing.loadingStatus().value!!["contact_detail"]?.value is Failure }
        assertEquals(UserMessage.LOAD_ERROR, (missing.uiStates()["contact_detail"] as Failure).message)
        assertTrue(missing.loadingStatus().value!!["contact_detail"]!!.value is Failure)

        val empty = vm(null)
        assertEquals(Contact(null, null, null, null, null, null, null), empty.contact.await())
        assertEquals("Fallback", empty.displayName.await())
        assertEquals(false, empty.hasContact.await())
        assertTrue(operations().size == 1)
    }

    @Test
    fun theActionButtonFollowsChatsAndEmails() {
        val message = vm("c1")
        assertEquals(FabMode.MESSAGE, message.fabMode.await())
        assertEquals(R.drawable.ic_message, message.fabIcon.await())
        assertEquals(R.string.contacts_detail_send_message, message.fabText.await())
        assertEquals(View.VISIBLE, message.fabVisibility.await())

        val invite = vm("c3")
        assertEquals(FabMode.INVITE, invite.fabMode.await())
        assertEquals(R.drawable.ic_person_add_black_24dp, invite.fabIcon.await())
        assertEquals(R.string.contacts_detail_invite, invite.fabText.await())

        val none = vm("c4")
        assertEquals(FabMode.NONE, none.fabMode.await())
        assertNull(none.fabIcon.await { true })
        assertEquals(View.GONE, none.fabVisibility.await())
    }

    @Test
    fun showsTheTwoNewestMessagesOfTheLatestConversation() {
        BaseApplication.preferences.edit().putString("username", "pat.morgan@example.com")
            .putString("password", "harbor-view-7").commit()
        backend.store().add("chat_conversations", JSONObject("""{"postId": "post-0", "chatToUrl": "u",
            "participantIds": ["u-pat", "u-ann"], "messages": [{"uuid": "m0", "senderUuid": "u-pat", "text": "Old", "sentTime": 1764000000000}]}"""))
        stored("c1")!!.put("chats", JSONArray("""[{"postId": "post-0"}, {"postId": "post-1"}, {"postId": null}]"""))
        backend.store().find("chat_conversations", "postId", "post-1")!!.getJSONArray("messages")
            .put(JSONObject("""{"uuid": "m9", "senderUuid": "u-bot", "text": "Ann saved 12 Elm St", "sentTime": 1765002000000}"""))

        val vm = vm("c1")
        assertEquals(1765002000000, vm.recentConversation.await()!!.lastMessageSentAt.time)
        val rows = vm.recentMessages.await { !it.isNullOrEmpty() }!!
        assertEquals(listOf("Ann saved 12 Elm St", "Great, see you at 11."), rows.map { it.text })
        assertEquals(listOf(View.GONE, View.VISIBLE), rows.map { it.nameVisibility })
        assertEquals(vm.recentConversation.value!!.participants.single { it.uuid == "u-ann" }.displayName, rows[1].name)
        assertEquals(DateFormatter.formatTime(Date(1765002000000)), rows[0].subtitle)
    }

    @Test
    fun contactItemsDropRepeatedPhonesAndFallBackToTheDefault() {
        stored("c1")!!.put("phoneNumbers", JSONArray(listOf("555-010-1000", "555-010-2000", "555-010-2000")))
        val items = vm("c1").items.await { it?.size == 2 }!!
        assertEquals(listOf("555-010-1000", "555-010-2000"), items.map { it.contact.phone })

        val fallback = vm("c3").items.await { it?.singleOrNull()?.contact?.firstName == null && it != null }!!
        assertEquals(Contact(null, null, null, null, null, null, null), fallback.single().contact)
    }

    @Test
    fun savesHsAndMlsContactsAndReportsTheOutcome() {
        val hs = vm("c1")
        hs.saveContact(hs.contact.await()!!.copy(note = "Wants a garden"))
        assertEquals(true, ((hs.updateStatus.await()!!.value) as BooleanResponse).value)
        assertEquals("Wants a garden", stored("c1")!!.getString("note"))
        assertEquals("Wants a garden", hs.contact.await { it?.note == "Wants a garden" }!!.note)

        val mls = vm("c2")
        mls.saveContact(mls.contact.await()!!.copy(note = "x"))
        assertEquals(false, ((mls.updateStatus.await()!!.value) as BooleanResponse).value)
        mlsLogin()
        mls.saveContact(mls.contact.value!!.copy(note = "Call after 5"))
        mls.updateStatus.await { (it?.value as? BooleanResponse)?.value == true }
        assertEquals("Call after 5", stored("c2")!!.getString("note"))
        assertEquals(listOf("Contact", "UpdateContact", "Contact", "UpdateMlsContact", "UpdateMlsContact"), operations())
    }

    @Test
    fun aSaveThatCannotReachTheServerPostsAFailure() {
        val port = ServerSocket(0).use { it.localPort }
        BaseApplication.preferences.edit().putString(BaseApplication.SERVER_URL, "http://localhost:$port").commit()
        val vm = vm(null)
        vm.saveContact(Contact("c1", null, "Ann", null, null, null, null, sourceTypes = listOf("HomeSpotter")))
        val failure = vm.updateStatus.await()!!.value as Failure
        assertEquals(UserMessage.UPDATE_CONTACT_FAILED, failure.message)
    }

    @Test
    fun aNoteEditSavesAfterItsDelayOnlyForAContactWithAnId() {
        val vm = vm("c1")
        vm.contact.await()
        vm.onNoteChanged("First")
        vm.onNoteChanged("Second")
        vm.updateStatus.await { it != null }
        assertEquals("Second", stored("c1")!!.getString("note"))

        val empty = vm(null)
        empty.contact.await()
        empty.onNoteChanged("Lost")
        Thread.sleep(ContactDetailViewModel.NOTE_DELAY_MS + 300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Contact", "UpdateContact"), operations())
    }

    @Test
    fun theProgressBarShowsOnlyLoadingShownByIt() {
        val vm = vm(null)
        vm.contact.await { vm.loadingStatus().value!!["contact_detail"]?.value is DataResponse<*> }
        vm.loadingManager().update("refresh", BooleanResponse(true), LoadingUIElement.SWIPE_REFRESH)
        assertEquals(false, vm.progressVisible.await())
        vm.loadingManager().update("page", BooleanResponse(true), LoadingUIElement.PROGRESS_BAR)
        assertEquals(true, vm.progressVisible.await())
        vm.loadingStatus().update("page", BooleanResponse(true))
        vm.events.post("update_contact", BooleanResponse(true))
        assertEquals(false, vm.progressVisible.await())
    }
}
