/*
 * Each call builds its own DateFormat, so no formatter instance is shared between threads.
 */
package com.aldevex.util

import java.text.DateFormat
import java.util.Date

object DateFormatter {
    /** The time of day in the device's short style, or null without a time. */
    fun formatTime(time: Date?): String? = time?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(it) }
}
