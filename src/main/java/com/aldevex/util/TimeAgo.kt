/*
 * Ages under a minute are the fixed text "Just now"; longer ones use the platform's abbreviated
 * relative span at minute resolution.
 */
package com.aldevex.util

import android.content.Context
import android.text.format.DateUtils
import org.threeten.bp.ZonedDateTime

/** "Just now", "5 min. ago", "3 hours ago", "2 days ago": the age of [time], as the platform words it. */
fun formatTimeAgo(time: ZonedDateTime, context: Context): String {
    val then = time.toInstant().toEpochMilli()
    val now = System.currentTimeMillis()
    // A time in the future gives a negative difference, so it also reads "Just now".
    if (now - then < DateUtils.MINUTE_IN_MILLIS) return "Just now"
    return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
}
