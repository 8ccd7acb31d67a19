package com.aldevex.maps

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.aldevex.StartupService
import events.ErrorEvent
import events.EventBus
import events.ServerMessageBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The launcher starts StartupService and shows what it posts. */
@RunWith(RobolectricTestRunner::class)
class LauncherStartupTest {

    @Test
    fun serverMessagesAndErrorsAreShownAndStartupGoesOnOnceSeen() {
        val activity = Robolectric.buildActivity(PropertyMapActivity::class.java).setup().get()
        val app = shadowOf(activity.application)
        val launch = app.nextStartedService
        assertEquals(StartupService::class.java.name, launch.component!!.className)
        assertFalse(launch.getBooleanExtra("userHasSeenServerMessage", true))

        EventBus.post(ServerMessageBatch().apply { add("Maintenance", "Offline Sunday", "https://status.example/", "Details", null) })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://status.example/", opened.dataString)
        assertTrue(app.nextStartedService.getBooleanExtra("userHasSeenServerMessage", false))

        EventBus.post(ErrorEvent(6, "Error", "Server unreachable"))
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(error.isShowing)
        assertEquals("Server unreachable", shadowOf(error).let { error.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString() })
    }
}
