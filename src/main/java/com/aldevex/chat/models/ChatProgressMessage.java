/*
 * The single instance is made at class load, so its send time is that moment; the private
 * constructor prevents other instances.
 */
package com.aldevex.chat.models;

/**
 * The one "typing" placeholder row; adapters find it by identity.
 */
public class ChatProgressMessage extends ChatMessage {

	private static final ChatProgressMessage INSTANCE = new ChatProgressMessage();

	public static ChatProgressMessage getInstance() {
		return INSTANCE;
	}

	private ChatProgressMessage() {
		super("", "", "progress");
	}
}
