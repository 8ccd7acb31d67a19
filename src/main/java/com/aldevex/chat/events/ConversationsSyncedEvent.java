package com.aldevex.chat.events;

/**
 * Posted after a sync brought the recent conversations from the chat server; the chat list shows
 * them again.
 */
public class ConversationsSyncedEvent {
}
