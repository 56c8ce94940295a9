/*
 * Checks that MacAddress equality, hash code and string form ignore letter case, and that text
 * with only five groups is rejected with InvalidMacAddressFormat.
 */
package com.elnoto.libraries.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Ports are matched by MAC across sources that use different cases (lshw lower, Sigar upper).
 */
public class MacAddressTest {

	@Test
	public void equalityIgnoresCase() {
		MacAddress lower = new MacAddress("00:1a:2b:3c:4d:5e");
		MacAddress upper = new MacAddress("00:1A:2B:3C:4D:5E");
		assertEquals(lower, upper);
		assertEquals(lower.hashCode(), upper.hashCode());
		// Both inputs give equal text, so toString normalizes the case.
		assertEquals(lower.toString(), upper.toString());
		assertNotEquals(lower, new MacAddress("00:1A:2B:3C:4D:5F"));
	}

	@Test(expected = MacAddress.InvalidMacAddressFormat.class)
	public void rejectsTextThatIsNotAMac() {
		new MacAddress("00:1A:2B:3C:4D");
	}
}
