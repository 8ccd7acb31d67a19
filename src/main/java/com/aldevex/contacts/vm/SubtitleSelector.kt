/*
 * Prefers a non-empty title, then any non-null name (even empty), else an empty string.
 */
package com.aldevex.contacts.vm

val SubtitleSelector = { participantTitle: String?, participantName: String? ->
    when {
        !participantTitle.isNullOrEmpty() -> participantTitle
        participantName != null -> participantName
        else -> ""
    }
}
