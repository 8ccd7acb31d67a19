/*
 * Turns a chat conversation into at most two message rows, each carrying formatted time, sender
 * name, name visibility, message text and the message itself.
 */
package com.aldevex.contacts.vm

import android.view.View
import androidx.arch.core.util.Function
import chatpreview.MessageRowData
import com.aldevex.chat.models.ChatConversation
import com.aldevex.util.DateFormatter

class ConversationMessageMapper : Function<ChatConversation?, List<MessageRowData>> {
    /**
     * A null conversation or null message list gives an empty list; otherwise messages are sorted
     * with SentTimeComparator and the first two kept.
     */
    override fun apply(conversation: ChatConversation?): List<MessageRowData> {
        return conversation?.messages
            ?.sortedWith(SentTimeComparator())
            ?.take(2)
            ?.map { message ->
                val participant = conversation.participants.find { it.uuid == message.senderUuid }
                val subtitle = DateFormatter.formatTime(message.lastActionTime)
                // The name is GONE when no participant's uuid matches senderUuid or the matched
                // display name is blank.
                MessageRowData(
                    subtitle,
                    participant?.displayName,
                    if (participant?.displayName
                            .isNullOrBlank()
                    ) View.GONE else View.VISIBLE,
                    message.text,
                    message
                )
            } ?: listOf()
    }
}
