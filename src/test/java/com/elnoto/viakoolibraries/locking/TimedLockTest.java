/*
 * Checks that TimedLock refuses a second tryLock while it is held and grants it again after
 * unlock. A new tryLock also takes the lock once the hold time given to the constructor has
 * passed.
 */
package com.elnoto.viakoolibraries.locking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Quartz jobs skip a run while the previous one holds the lock, but a hung run blocks them
 * only until the lock expires.
 */
public class TimedLockTest {

	@Test
	public void heldLockRefusesUntilReleased() {
		TimedLock lock = new TimedLock(60000L, "test");
		assertTrue(lock.tryLock());
		assertFalse(lock.tryLock());
		lock.unlock();
		assertTrue(lock.tryLock());
	}

	@Test
	public void expiredLockIsTakenOver() throws InterruptedException {
		TimedLock lock = new TimedLock(200L, "test");
		assertTrue(lock.tryLock());
		// Sleeping 300 ms outlasts the 200 ms limit, so the lock counts as expired without any
		// unlock.
		Thread.sleep(300L);
		assertTrue(lock.tryLock());
	}
}
