/*
 * Sets up the Android notification channel that feed notifications are posted to, and exposes a
 * persisted counter of feed opens. The counter is LiveData backed by the app preferences, so
 * observers see each stored change. Call show or initialize before posting on CHANNEL_ID.
 */
package com.aldevex.activityfeed.network

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.lifecycle.MutableLiveData
import com.aldevex.BaseApplication
import com.aldevex.R
import preferences.PreferenceLiveData

/** The activity feed's notification channel and its stored open counter. */
object ActivityFeedNotificationUtil {
    const val CHANNEL_ID = "activity_feed"

    /** How often the feed was opened; kept in the preferences. */
    val feedOpenCount: MutableLiveData<Int> by lazy {
        // Created lazily, so the preferences are touched only on first access; the read falls back
        // to 0 when the key was never written.
        PreferenceLiveData(BaseApplication.preferences, "feed_open_count", { it.getInt("feed_open_count", 0) },
            { e, v -> e.putInt("feed_open_count", v) })
    }

    /** Startup, when the feed is enabled: make sure feed notifications can be shown. */
    fun show() = initialize()

    /** Creates the feed's notification channel once; later calls change nothing. */
    fun initialize() {
        val app = BaseApplication.instance
        // If the system service is missing, this returns quietly without creating a channel.
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        // Checking for an existing channel first makes repeated calls harmless; the name comes
        // from a string resource read at creation.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, app.getString(R.string.activity_feed_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
