/*
 * Tests address strings from configurations, giving false instead of throwing.
 */
package com.elnoto.libraries.utils;

import com.elnoto.utils.InetAddressUtils;

import com.google.common.net.InetAddresses;

/**
 * Checks on addresses read from VMS configurations.
 */
public class ValidationUtils {

	/**
	 * @return true if ip is exactly an IPv4 or IPv6 address literal
	 */
	public static boolean validateIp(String ip) {
		return ip != null && InetAddresses.isInetAddress(ip);
	}

	/**
	 * Any exception while parsing the string as an address (surrounding blanks allowed) counts as
	 * invalid.
	 */
	public static boolean validateURI(final String uri) {
		try {
			// Only whether forString throws matters; its result is discarded.
			InetAddressUtils.forString(uri);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
