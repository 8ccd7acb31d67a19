/*
 * Orders chat messages by sentTime, newest first, by swapping the arguments to compareValues,
 * which places null sent times last.
 */
package com.aldevex.contacts.vm

import com.aldevex.chat.models.ChatMessage

class SentTimeComparator : Comparator<ChatMessage?> {
    override fun compare(message1: ChatMessage?, message2: ChatMessage?): Int {
        return compareValues(message2!!.sentTime, message1!!.sentTime)
    }
}
