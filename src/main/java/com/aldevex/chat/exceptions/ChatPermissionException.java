/*
 * A checked exception that OnBoardingPermission.evaluate throws for missing permissions.
 */
package com.aldevex.chat.exceptions;

/**
 * Thrown by an on-boarding step that needs a permission the user has not granted.
 */
public class ChatPermissionException extends Exception {

	public ChatPermissionException(String message) {
		super(message);
	}
}
