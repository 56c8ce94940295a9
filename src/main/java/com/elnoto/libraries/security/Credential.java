/*
 * Holds a user name and a private copy of a password: the constructor clones the array passed in,
 * so the caller may wipe its own array without changing this object.
 */
package com.elnoto.libraries.security;

import java.security.KeyStore;

/**
 * A user name and password. Each call of {@link #getProtectedPassword()} gives a new
 * PasswordProtection holding its own copy of the password, which the caller may destroy.
 */
public class Credential {
	private final String username;
	private final char[] password;

	public Credential(String username, char[] password) {
		this.username = username;
		this.password = password.clone();
	}

	public String getUsername() {
		return username;
	}

	public KeyStore.PasswordProtection getProtectedPassword() {
		return new KeyStore.PasswordProtection(password.clone());
	}
}
