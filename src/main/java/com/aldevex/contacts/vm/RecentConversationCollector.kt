/*
 * Finds the contact's most recent chat conversation and emits it, or emits null when there is none
 * or anything fails.
 */
package com.aldevex.contacts.vm

import androidx.lifecycle.LiveDataScope
import com.aldevex.chat.ChatManager
import com.aldevex.chat.models.ChatConversation
import model.Contact
import logging.Logger

suspend fun LiveDataScope<ChatConversation?>.recentConversationCollector(contact: Contact?) {
    try {
        val ids = contact?.chats()
        if (ids == null) {
            emit(null)
            return
        }
        // Null chat entries and null post ids are dropped before any load.
        val posts = ids.mapNotNull { it?.postId() }
        val conversations = posts.mapNotNull { postId ->
            try {
                // Conversations load one post after another, each waiting on get(). A failure is
                // logged and skips only that post.
                ChatManager.getInstance()
                    .loadConversation(postId, 5, true)
                    .get()
            } catch (ex: Exception) {
                Logger.e(ex)
                null
            }
        }
        // only return the most recent conversation for this contact.
        val most_recent = conversations.maxByOrNull { conversation ->
            conversation.lastMessageSentAt.time
        }
        // This covers a contact whose chats are empty, whose post ids were all null, or whose
        // loads all failed.
        if (most_recent == null) {
            emit(null)
            return
        }
        emit(most_recent)
    } catch (ex: Exception) {
        Logger.e(ex)
        emit(null)
    }
}
