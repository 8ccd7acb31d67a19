/*
 * Drives PropertyMapActivity under Robolectric to check its startup handshake with StartupService
 * and its options menu. Each test builds a fresh activity, whose creation starts the service with
 * userHasSeenServerMessage false. After the user deals with whatever interrupted startup, a server
 * message dialog or the on-boarding chat, the service is started again with that flag true. Events
 * reach the activity through EventBus, and the intents it launches are read back from the shadow
 * activity and application queues.
 */
package com.aldevex.maps

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.StartupService
import com.aldevex.activities.ChatContainerActivity
import com.aldevex.contacts.ui.ContactsActivity
import com.aldevex.viewmodel.SearchSuggestionsViewModel
import config.AppConfig
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
import events.StartupStageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher starts StartupService and shows what it posts; its menu opens the app's screens. */
@RunWith(RobolectricTestRunner::class)
class LauncherStartupTest {

    @Test
    fun serverMessagesAndErrorsAreShownAndStartupGoesOnOnceSeen() {
        // setup() takes the activity through create, start and resume, so its first service start
        // is already queued.
        val activity = Robolectric.buildActivity(PropertyMapActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        val launch = app.nextStartedService
        assertEquals(StartupService::class.java.name, launch.component!!.className)
        // The getter's default of true makes the assertion strict: it fails unless the extra is
        // present and false.
        assertFalse(launch.getBooleanExtra("userHasSeenServerMessage", true))

        // A batch holding one message; the activity shows it in an AlertDialog, whose positive
        // button is pressed next.
        EventBus.post(ServerMessageBatch().apply { add("Maintenance", "Offline Sunday", "https://status.example/", "Details", null) })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the click's queued work run: the view intent and the service
        // restart.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://status.example/", opened.dataString)
        // This time the default is false, so the extra has to be present and true; the restart is
        // what shows that the message was seen.
        assertTrue(app.nextStartedService.getBooleanExtra("userHasSeenServerMessage", false))

        // Errors appear as a dialog whose message is the event's last string, even after the
        // handshake has finished.
        EventBus.post(ErrorEvent(6, "Error", "Server unreachable"))
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(error.isShowing)
        assertEquals("Server unreachable", error.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun stageOneOpensTheChatOnBoardingAndStartupGoesOnOnceDone() {
        val activity = Robolectric.buildActivity(PropertyMapActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        // Drains the launch from creation so the next read returns the restart.
        app.nextStartedService
        EventBus.post(StartupStageEvent(1))
        // On-boarding is started for a result, so startup resumes from the result callback rather
        // than from a dialog.
        val onBoarding = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChatContainerActivity::class.java.name, onBoarding.component!!.className)
        assertTrue(onBoarding.getBooleanExtra("openOnBoarding", false))
        // A RESULT_OK for that request restarts the service with the seen flag set.
        shadowOf(activity).receiveResult(onBoarding, Activity.RESULT_OK, null)
        assertTrue(app.nextStartedService.getBooleanExtra("userHasSeenServerMessage", false))
    }

    @Test
    fun menuOpensContactsChatsAndTheEnabledFeed_whoseSearchIsShownOnTheMap() {
        val activity = Robolectric.buildActivity(PropertyMapActivity::class.java).setup().get()
        val menu = PopupMenu(activity, null).menu
        // The feed item stays hidden while the mraEnableActivityFeed config flag is unset.
        activity.onCreateOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.menu_activity_feed).isVisible)
        AppConfig.getInstance().put("mraEnableActivityFeed", "true")
        // The menu is cleared first so the rebuilt menu doesn't hold two copies of each item.
        menu.clear()
        activity.onCreateOptionsMenu(menu)
        assertTrue(menu.findItem(R.id.menu_activity_feed).isVisible)

        val shadow = shadowOf(activity)
        shadow.clickMenuItem(R.id.menu_contacts)
        assertEquals(ContactsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.menu_chats)
        assertEquals(ChatContainerActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.menu_activity_feed)
        // The feed is opened by class name and for a result, because it hands back the criteria to
        // show.
        val feed = shadow.nextStartedActivityForResult.intent
        assertEquals("com.aldevex.activityfeed.ActivityFeedActivity", feed.component!!.className)
        val saved = FilterCriteria().apply { searchTitle = "Harbor condos" }
        // The FilterCriteria extra returned by the feed ends up in SearchSuggestionsViewModel's
        // searchCriteria, which is where the assertion reads it.
        shadow.receiveResult(feed, Activity.RESULT_OK, Intent().putExtra("com.aldevex.FILTER_CRITERIA", saved))
        assertEquals("Harbor condos", ViewModelProvider(activity)[SearchSuggestionsViewModel::class.java].searchCriteria.value!!.searchTitle)
    }
}
