/*
 * Carries a user name and password as two independent, nullable text fields with plain accessors;
 * subclasses add the key that ties the login to one device or system.
 */
package com.elnoto.v2.libraries.jsonobjects.communication;

/**
 * A user name and password for logging in to something the agent talks to.
 */
public class CredentialDto {

	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
