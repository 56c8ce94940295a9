/*
 * Adds InetAddress overloads that turn each address into text with getHostAddress and hand it to
 * the inherited String setters.
 */
package com.elnoto.v2.libraries.jsonobjects;

import java.net.InetAddress;

/**
 * One socket of the host. Besides the text forms of the addresses, it takes them as InetAddress,
 * as netstat entries give them.
 */
@SuppressWarnings("deprecation")
public class NetworkConnection extends com.cysalio.jsonobjects.NetworkConnection {

	/**
	 * Stores the address in its text form; null stays null.
	 */
	public void setLocalAddress(InetAddress localAddress) {
		// The conditional has type String, so this calls the inherited String setter and does not
		// recurse into itself.
		setLocalAddress(localAddress == null ? null : localAddress.getHostAddress());
	}

	/**
	 * Stores the address in its text form; null stays null.
	 */
	public void setRemoteAddress(InetAddress remoteAddress) {
		setRemoteAddress(remoteAddress == null ? null : remoteAddress.getHostAddress());
	}
}
