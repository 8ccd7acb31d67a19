/*
 * Models the rows of the feed list: event rows, group heads, tutorials and day headers. Text
 * fields are LiveData so that bound views can update in place. Dated rows share DatedFeedItem,
 * which turns a timestamp into a day in the device's zone. That day gives a label such as Today,
 * Yesterday or a weekday, plus a date subtitle when the label is relative.
 */
package com.aldevex.activityfeed.vm

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.aldevex.activityfeed.models.FeedEvent
import dev.percula.ktx.mutableLiveDataOf
import org.threeten.bp.LocalDate
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

/** A row of the activity feed list. */
sealed class FeedUIItem {

    class FeedEventItem(
        val event: FeedEvent,
        val timeAgo: MutableLiveData<String?>,
        val title: MutableLiveData<String?>,
        val body: MutableLiveData<String?>,
        val detail: MutableLiveData<String?>,
        val actionButton: MutableLiveData<String?> = mutableLiveDataOf(null),
        val actionContent: MutableLiveData<Int> = mutableLiveDataOf(View.GONE),
        /** The group's expanded flag, shared by the group's parent and children; null outside groups. */
        val parentOfGroupVisibility: MutableLiveData<Boolean>?,
        val isParentOfGroup: Boolean,
        val groupParent: FeedEvent?,
        val image: List<String>?
    ) : FeedUIItem(), DatedFeedItem {
        /**
         * Rows without a timestamp have no day, so both their label and subtitle are null.
         */
        override val date: OffsetDateTime? get() = event.createdAt
    }

    /** The head row of a group event; its children follow it as FeedEventItems. */
    class GroupItem(val parent: FeedEventItem) : FeedUIItem(), DatedFeedItem {
        /**
         * A group head takes the date of its parent event, so it falls under the same day header
         * as that event.
         */
        override val date: OffsetDateTime? get() = parent.date
    }

    class TutorialItem(
        val event: FeedEvent,
        val title: MutableLiveData<String?>,
        val body: MutableLiveData<String?>,
        val callToAction: MutableLiveData<String>?
    ) : FeedUIItem(), DatedFeedItem {
        override val date: OffsetDateTime? get() = event.createdAt
    }

    class DateHeaderItem(val title: MutableLiveData<String?>, val subtitle: MutableLiveData<String?>) : FeedUIItem()
}

/** An item shown under a day header. Days are taken in the device's time zone. */
interface DatedFeedItem {
    val date: OffsetDateTime?

    val day: LocalDate? get() = date?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()

    /** "Today", "Yesterday", the weekday within the last week, else the date. */
    val dayLabel: String?
        get() {
            val day = day ?: return null
            // This counts whole days from the event's day to today. An event three days ago gives
            // 3 and its weekday name; an event dated in the future gives a negative count and
            // falls to the full date.
            val days = ChronoUnit.DAYS.between(day, LocalDate.now(ZoneId.systemDefault()))
            return when {
                days == 0L -> "Today"
                days == 1L -> "Yesterday"
                // The names use the default locale while Today and Yesterday stay fixed English;
                // the full date is shown only from seven days back.
                days in 2..6 -> day.format(DateTimeFormatter.ofPattern("EEEE"))
                else -> day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))
            }
        }

    /** The date under a relative label; null where the label is the date already. */
    val dateSubtitle: String?
        get() = day?.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))?.takeIf { it != dayLabel }
}
