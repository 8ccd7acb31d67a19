/*
 * Each track call appends the event's id, possibly null, to the public tracked list, then logs the
 * id with the event type.
 */
package tracking

import com.aldevex.activityfeed.models.FeedEvent
import logging.Logger

/** Stand-in for the analytics hit "feed event acted on": logs it and keeps the ids in order. */
object FeedEventTracker {
    val tracked: MutableList<String?> = mutableListOf()

    @JvmStatic
    fun track(event: FeedEvent) {
        tracked.add(event.id)
        Logger.d("Feed event tracked: ${event.id} (${event.type})")
    }
}
