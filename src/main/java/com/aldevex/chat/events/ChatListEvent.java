/*
 * Carries the picked conversation to listeners on the bus; the reference is fixed at construction.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

/**
 * Posted when a conversation of a chat list is picked; null asks for a new chat.
 */
public class ChatListEvent {

	private final ChatConversation conversation;

	public ChatListEvent(ChatConversation conversation) {
		this.conversation = conversation;
	}

	public ChatConversation getConversation() {
		return conversation;
	}
}
