/*
 * Checked exception whose message names the permission that was not granted.
 */
package com.aldevex.exceptions;

public class PermissionDeniedException extends Exception {

	public PermissionDeniedException(String permission) {
		super("Permission not granted: " + permission);
	}
}
