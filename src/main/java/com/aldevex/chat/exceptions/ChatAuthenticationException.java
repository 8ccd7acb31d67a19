/*
 * A checked exception, so callers of ChatService.call must catch or declare it.
 */
package com.aldevex.chat.exceptions;

/**
 * The chat server refused the stored chat login.
 */
public class ChatAuthenticationException extends Exception {

	public ChatAuthenticationException(String message) {
		super(message);
	}
}
