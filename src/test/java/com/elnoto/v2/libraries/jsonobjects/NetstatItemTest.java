/*
 * Checks that NetstatItem splits address text into address and port at the last colon, so IPv6
 * addresses keep their colons, and that wildcard columns give null.
 */
package com.elnoto.v2.libraries.jsonobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.Test;

/**
 * netstat's address columns are split at the last colon, so IPv6 addresses keep their colons.
 */
public class NetstatItemTest {

	@Test
	public void splitsAtLastColon() throws Exception {
		NetstatItem item = new NetstatItem();
		item.setLocalAddressAndPort("10.0.0.5:51234");
		// Split at the last colon, ::1:3260 gives ::1 and port 3260.
		item.setForeignAddressAndPort("::1:3260");
		assertEquals(InetAddress.getByName("10.0.0.5"), item.getHostIp());
		assertEquals(Long.valueOf(51234), item.getHostPort());
		assertEquals(InetAddress.getByName("::1"), item.getNetDevIp());
		assertEquals(Long.valueOf(3260), item.getNetDevPort());

		// The bracketed form with a %4 zone suffix still gives fe80::1 and port 5355.
		item.setForeignAddressAndPort("[fe80::1%4]:5355");
		assertEquals(InetAddress.getByName("fe80::1"), item.getNetDevIp());
		assertEquals(Long.valueOf(5355), item.getNetDevPort());
	}

	@Test
	public void wildcardsGiveNull() {
		NetstatItem item = new NetstatItem();
		// A star for both address and port leaves both fields null.
		item.setForeignAddressAndPort("*:*");
		assertNull(item.getNetDevIp());
		assertNull(item.getNetDevPort());
	}
}
