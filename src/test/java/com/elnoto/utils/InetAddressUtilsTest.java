/*
 * Checks that forString reads literal IPv4 and IPv6 text, trimming surrounding spaces, and that
 * toUriString brackets IPv6. Names, empty text and null must all throw UnknownHostException.
 */
package com.elnoto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.UnknownHostException;

import org.junit.Test;

/**
 * forString reads literal addresses only: a host name must fail without a DNS lookup, since
 * every caller treats UnknownHostException as "not an address".
 */
public class InetAddressUtilsTest {

	@Test
	public void readsLiteralAddresses() throws UnknownHostException {
		assertEquals("10.1.2.3", InetAddressUtils.forString(" 10.1.2.3 ").getHostAddress());
		assertEquals("[fe80::1]", InetAddressUtils.toUriString(InetAddressUtils.forString("fe80::1")));
	}

	@Test
	public void rejectsHostNamesAndNull() {
		// localhost resolves on any machine, so only a parser that skips lookups rejects it.
		for (String text : new String[] { "localhost", "camera.example.com", "", null }) {
			try {
				InetAddressUtils.forString(text);
				fail("accepted " + text);
			} catch (UnknownHostException expected) {
			}
		}
	}
}
