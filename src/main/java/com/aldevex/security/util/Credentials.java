/*
 * Immutable username and password pair; isValid needs both non-null and non-empty, so a login
 * missing either part is rejected.
 */
package com.aldevex.security.util;

import android.text.TextUtils;

/**
 * An MLS login.
 */
public class Credentials {

	private final String username;
	private final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String username() {
		return username;
	}

	public String password() {
		return password;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
	}
}
