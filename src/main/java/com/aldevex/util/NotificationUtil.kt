/*
 * Creates the app's one notification channel, CHANNEL_GENERAL, with a localised name and
 * description. The private constructor and the companion instance mean there is a single shared
 * object, reached through get, which Java calls statically.
 */
package com.aldevex.util

import android.app.NotificationChannel
import android.app.NotificationManager
import com.aldevex.BaseApplication
import com.aldevex.R

/** The app's notification channels, created once at startup. */
class NotificationUtil private constructor() {

    /** Creates the channel that push notifications (chat, activity feed) are posted on. */
    fun setup() {
        val context = BaseApplication.getAppContext()
        val channel = NotificationChannel(
            CHANNEL_GENERAL,
            context.getString(R.string.notification_channel_name_general),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = context.getString(R.string.notification_channel_description_general)
        // Creating a channel whose id already exists changes only its name and description, so
        // calling setup again does no harm.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_GENERAL = "notification_channel_general"
        private val instance = NotificationUtil()

        @JvmStatic
        fun get(): NotificationUtil = instance
    }
}
