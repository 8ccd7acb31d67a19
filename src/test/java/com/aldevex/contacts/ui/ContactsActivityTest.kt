/*
 * Drives ContactsActivity in Robolectric against a stub backend, both as the contact list and,
 * when a contactId extra is given, as one contact's detail screen. The helpers read the screen.
 * loaded waits for a filled name with the spinner gone. mainState reaches the first fragment's
 * ContactDetailViewModel. operations lists, in order, the GraphQL operation names the backend
 * received, which the tests use to count pages and to see which query a detail load chose.
 * Preferences and AppConfig flags decide how an activity behaves and are read as it runs, so each
 * test sets them before building or tapping it.
 */
package com.aldevex.contacts.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.aldevex.BaseApplication
import com.aldevex.R
import com.aldevex.StartupServiceTest.Companion.waitUntil
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.contacts.vm.ContactDetailViewModel
import com.aldevex.contacts.vm.UIData
import com.aldevex.contacts.vm.UIState
import com.aldevex.contacts.vm.UIStateKey
import com.aldevex.security.util.MlsAuthenticationUtil
import com.aldevex.stub.StubBackend
import config.AppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContactsActivityTest {
    /**
     * A fresh stub is made per test. Its store is the server-side data the tests change and read
     * back.
     */
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        // The agent id is stored before every screen is built; one test removes it to force the
        // missing-agent-id error.
        BaseApplication.preferences.edit().putString("agentId", "agent-1").commit()
    }

    /** The contacts screen as the carts screen opens it. */
    private fun contacts() = Robolectric.buildActivity(ContactsActivity::class.java,
        Intent(BaseApplication.instance, ContactsActivity::class.java)).setup().get()

    /** A contact's detail as the activity feed opens it. */
    private fun detail(id: String, name: String = "") = Robolectric.buildActivity(ContactsActivity::class.java,
        Intent(BaseApplication.instance, ContactsActivity::class.java).putExtra("contactId", id).putExtra("contactName", name))
        .setup().get().also { a -> waitUntil { a.loaded() } }

    /**
     * Both checks are needed: the name alone can show before the load ends, because a failed load
     * still fills it from the contactName extra.
     */
    private fun AppCompatActivity.loaded() = findViewById<TextView>(R.id.contact_display_name)?.text?.isNotEmpty() == true &&
        findViewById<View>(R.id.contact_progress).visibility == View.GONE
    /**
     * Asking ViewModelProvider with the fragment as owner returns that fragment's existing view
     * model rather than a new one. The cast assumes the MAIN entry is a UIData.
     */
    private fun AppCompatActivity.mainState() = (ViewModelProvider(supportFragmentManager.fragments[0])[ContactDetailViewModel::class.java]
        .uiStates()[UIStateKey.MAIN.value] as UIData<*>).state
    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads every child of the layout, in order, as a TextView; a child of any other type would
     * throw ClassCastException.
     */
    private fun AppCompatActivity.texts(id: Int) =
        findViewById<LinearLayout>(id).let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }
    /**
     * Builds each row from the adapter rather than from the ListView's children, so rows not yet
     * laid out are counted too.
     */
    private fun names(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1).text.toString() }
    /**
     * Only requests to the GraphQL path are kept; each body's operationName shows which query or
     * page was asked for.
     */
    private fun operations() = backend.requests().filter { it.path == "/graphql" }.map { JSONObject(it.body).getString("operationName") }
    /**
     * Stores MLS credentials in preferences. Tests call it just before the screen or action that
     * needs an MLS login.
     */
    private fun mlsLogin() = BaseApplication.preferences.edit()
        .putString("mlsUsername", "pmorgan-mls").putString("mlsPassword", "matrix-4411").commit()

    @Test
    fun theListFillsFromTheServerDroppingHiddenContacts() {
        val activity = contacts()
        val list = activity.findViewById<ListView>(R.id.contacts_list)
        // Waiting for both the hidden spinner and a count of four avoids reading a list that is
        // still filling page by page.
        waitUntil { activity.findViewById<View>(R.id.contacts_progress).visibility == View.GONE && list.adapter.count == 4 }
        assertEquals(listOf("Ann Buyer", "Bob Ray", "Dee Park", "Eve Stone"), names(list))
        // Three requests of the same operation mean the list keeps asking for pages until the
        // server reports the end.
        assertEquals(listOf("AgentContacts", "AgentContacts", "AgentContacts"), operations())
    }

    @Test
    fun aLaterPageThatFailsEndsTheDownloadWithItsError() {
        // Replacing this contact's firstName with an object makes the page that holds it
        // unreadable. Two requests and no third show the download stops at the failing page and
        // shows its error.
        backend.store().find("contacts", "id", "c3")!!.put("firstName", JSONObject())
        val activity = contacts()
        waitUntil { activity.findViewById<View>(R.id.contacts_error).isShown && activity.findViewById<View>(R.id.contacts_progress).visibility == View.GONE }
        assertEquals(listOf("AgentContacts", "AgentContacts"), operations())
    }

    @Test
    fun mlsSyncPagesToItsEndAndRefreshSyncsAgain() {
        mlsLogin()
        // With the sync flag on and MLS credentials stored, the list is expected to come from
        // MlsContacts instead of AgentContacts, again over three pages.
        AppConfig.getInstance().put("mraEnableMlsContactSync", "true")
        val activity = contacts()
        val list = activity.findViewById<ListView>(R.id.contacts_list)
        waitUntil { operations().size == 3 && list.adapter.count == 4 }
        assertEquals(listOf("MlsContacts", "MlsContacts", "MlsContacts"), operations())
        assertEquals(listOf("Ann Buyer", "Cy Doe", "Dee Park", "Eve Stone"), names(list))

        // Refresh repeats the whole three-page sync, so the count goes from 3 to 6 and the fourth
        // operation is MlsContacts again.
        activity.findViewById<View>(R.id.contacts_refresh).performClick()
        waitUntil { operations().size == 6 }
        assertEquals("MlsContacts", operations()[3])

        // With a wrong stored password, a newly built list screen shows the server's refusal text
        // in its error view.
        BaseApplication.preferences.edit().putString("mlsPassword", "wrong").commit()
        val refused = contacts()
        waitUntil { refused.findViewById<View>(R.id.contacts_error).isShown }
        assertEquals("MLS login refused", refused.text(R.id.contacts_error))
    }

    @Test
    fun asksForTheMlsPasswordAndShowsALoadError() {
        AppConfig.getInstance().put("mraEnableMlsPasswordPrompt", "true")
        // With the prompt flag on and no agent id, the load fails with the missing-id text while
        // the MLS password dialog is still shown.
        BaseApplication.preferences.edit().remove("agentId").commit()
        val activity = contacts()
        waitUntil { activity.findViewById<View>(R.id.contacts_error).isShown }
        assertEquals("Missing agent id", activity.text(R.id.contacts_error))

        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.findViewById<EditText>(android.R.id.edit)!!.setText("matrix-4411")
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Entering a value and confirming must store it where MlsAuthenticationUtil reads it.
        // waitUntil allows the store to finish after the click returns.
        waitUntil { MlsAuthenticationUtil.getMlsPassword() == "matrix-4411" }
    }

    @Test
    fun aTapShowsTheContactsDetail() {
        val contacts = contacts()
        val list = contacts.findViewById<ListView>(R.id.contacts_list)
        waitUntil { list.adapter.count == 4 }
        // Position 1 is the second row. The intent the list starts is then built into a new detail
        // screen, as the system would open it.
        list.performItemClick(null, 1, 0)
        val activity = Robolectric.buildActivity(ContactsActivity::class.java, shadowOf(contacts).nextStartedActivity).setup().get()
        waitUntil { activity.loaded() }
        // For this contact the detail is expected to show the MLS source label, the same name in
        // title and subtitle, one phone number and no action button.
        assertEquals("From your MLS", activity.text(R.id.contact_source))
        assertEquals("Bob Ray", activity.text(R.id.contact_display_name))
        assertEquals("Bob Ray", activity.text(R.id.contact_title))
        assertEquals("Bob Ray", activity.text(R.id.contact_subtitle))
        assertEquals(listOf("555-010-3000"), activity.texts(R.id.contact_items))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contact_action).visibility)
    }

    @Test
    fun theDetailLoadsWithTheQueryTheFlagsAndLoginChoose() {
        AppConfig.getInstance().put("mraEnableContactEmails", "true")
        // Each detail call builds a new screen and sends one query. Before MLS login, the email
        // flag alone still gives plain Contact. After login it gives ContactEmails. With emails
        // off and chats on, ContactChats follows.
        detail("c1")
        mlsLogin()
        assertEquals(UIState.Success, detail("c5").mainState())
        AppConfig.getInstance().put("mraEnableContactEmails", "false")
        AppConfig.getInstance().put("mraEnableContactChats", "true")
        assertEquals(UIState.Success, detail("c4").mainState())
        assertEquals(listOf("Contact", "ContactEmails", "ContactChats"), operations())
    }

    @Test
    fun messageOpensTheRecentConversation() {
        // With chat credentials stored, the detail is expected to list six message rows and offer
        // Send message.
        BaseApplication.preferences.edit().putString("username", "pat.morgan@example.com")
            .putString("password", "harbor-view-7").commit()
        val activity = detail("c1")
        waitUntil { activity.texts(R.id.contact_messages).size == 6 }
        assertEquals(listOf("555-010-1000"), activity.texts(R.id.contact_items))
        // slice checks only rows 1 and 4, the two message texts; the other rows are left
        // unchecked.
        assertEquals(listOf("Great, see you at 11.", "Yes, there is an open house on Saturday."),
            activity.texts(R.id.contact_messages).slice(listOf(1, 4)))
        val action = activity.findViewById<TextView>(R.id.contact_action)
        assertEquals("Send message", action.text.toString())
        // The click must start ChatContainerActivity with openMessageFragment set and the recent
        // conversation's link as selectedConversation.
        action.performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatContainerActivity::class.java.name, chat.component!!.className)
        assertEquals(true, chat.getBooleanExtra("openMessageFragment", false))
        assertEquals("https://chat.example/c/post-1", chat.getStringExtra("selectedConversation"))
    }

    @Test
    fun inviteShowsTheAgentAndTheContactUntilClosed() {
        // A stored agent photo is what makes the invite dialog's avatar visible.
        BaseApplication.preferences.edit().putString("agentPhoto", "https://photos.example/pat.png").commit()
        val activity = detail("c3")
        val action = activity.findViewById<TextView>(R.id.contact_action)
        assertEquals("Invite to app", action.text.toString())
        action.performClick()
        // Waits on the contact's name in the newest dialog, since the dialog may be filled after
        // the click returns.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.contact_invite_name)?.text == "Cy Doe" }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.contact_invite_avatar).visibility)
        dialog.findViewById<View>(R.id.contact_invite_close).performClick()
        waitUntil { !dialog.isShowing }
    }

    @Test
    fun notesAndSaveChangeTheServersContact() {
        val hs = detail("c1")
        // Typing a note is expected to reach the server with no save click; the store is polled
        // until it holds the text.
        hs.findViewById<EditText>(R.id.contact_notes).setText("Wants a garden")
        waitUntil { backend.store().find("contacts", "id", "c1")!!.getString("note") == "Wants a garden" }

        val mls = detail("c2")
        mls.findViewById<EditText>(R.id.contact_notes).setText("Call after 5")
        // For the MLS contact, a typed note stays "Not saved" until the save button is pressed
        // with an MLS login in place.
        waitUntil { mls.text(R.id.contact_update_status) == "Not saved" }
        mlsLogin()
        mls.findViewById<View>(R.id.contact_save).performClick()
        waitUntil { mls.text(R.id.contact_update_status) == "Saved" }
        assertEquals("Call after 5", backend.store().find("contacts", "id", "c2")!!.getString("note"))
    }

    @Test
    fun deleteRemovesTheContactFromTheList() {
        // The list screen stays alive, so its adapter must reflect a delete made from the detail
        // screen.
        val list = contacts().findViewById<ListView>(R.id.contacts_list)
        waitUntil { list.adapter.count == 4 }
        val activity = detail("c1")
        activity.findViewById<View>(R.id.contact_delete).performClick()
        // The detail screen closes at once, before the list drops the row.
        assertEquals(true, activity.isFinishing)
        waitUntil { list.adapter.count == 3 }
        assertEquals(listOf("Bob Ray", "Dee Park", "Eve Stone"), names(list))
    }

    @Test
    fun aContactThatFailsToLoadShowsTheNameGiven() {
        // An unknown id fails to load. The name extra then fills the display name and subtitle,
        // the title stays empty and the main state is Error.
        val activity = detail("nope", "Sam Guest")
        assertEquals("Sam Guest", activity.text(R.id.contact_display_name))
        assertEquals("Sam Guest", activity.text(R.id.contact_subtitle))
        assertEquals("", activity.text(R.id.contact_title))
        assertEquals(UIState.Error, activity.mainState())
        // a reply that cannot be read
        backend.store().find("contacts", "id", "c5")!!.put("firstName", JSONObject())
        // A known contact whose reply cannot be read also ends in Error.
        assertEquals(UIState.Error, detail("c5", "Eve").mainState())
    }
}
