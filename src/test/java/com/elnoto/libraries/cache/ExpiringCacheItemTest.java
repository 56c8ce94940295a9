/*
 * Checks that an item expires after its lifetime in milliseconds, expires at once when that
 * lifetime is negative, and stays readable after expiring.
 */
package com.elnoto.libraries.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ProcessInfo rebuilds its process list only when the cached one has expired.
 */
public class ExpiringCacheItemTest {

	@Test
	public void negativeLifetimeIsExpiredAtOnce() {
		assertTrue(new ExpiringCacheItem<String>(null, -1L).isExpired());
	}

	@Test
	public void expiresAfterItsLifetime() throws InterruptedException {
		ExpiringCacheItem<String> item = new ExpiringCacheItem<>("processes", 300L);
		assertFalse(item.isExpired());
		// Sleeping 400 ms against a 300 ms lifetime leaves a 100 ms margin for timer slack.
		Thread.sleep(400L);
		assertTrue(item.isExpired());
		assertEquals("processes", item.getItem());
	}
}
