/*
 * Guards a recurring job with a lock that has a time limit and cannot be taken twice by one
 * thread. Every state change happens under the object's monitor, and lockedAt and holder are
 * always set and cleared together.
 */
package com.elnoto.viakoolibraries.locking;

import org.apache.log4j.Logger;

/**
 * A lock that expires: once taken, it is held until released or until its time-out has passed,
 * whichever comes first. A job that hangs therefore blocks later runs for at most the time-out.
 * Only the thread that took it can release it, so a run that overran and lost the lock cannot
 * free it under the run that took it over.
 */
public class TimedLock {

	private static Logger log = Logger.getLogger(TimedLock.class.getName());

	private final long timeoutMs;
	private final String name;
	/** When the lock was taken, or -1 when it is free. */
	private long lockedAt = -1;
	private Thread holder;

	/**
	 * @param timeoutMs how long a taken lock holds, in milliseconds
	 * @param name name used in log messages
	 */
	public TimedLock(long timeoutMs, String name) {
		this.timeoutMs = timeoutMs;
		this.name = name;
	}

	/**
	 * Takes the lock if it is free or its holder's time has run out.
	 *
	 * @return true if the caller now holds the lock
	 */
	public synchronized boolean tryLock() {
		long now = System.currentTimeMillis();
		// With a 60000 ms time-out, a lock taken at t=0 refuses callers until t=59999 and is taken
		// over at t=60000. The holding thread asking again is refused too, and a time-out of 0 or
		// less never refuses anyone.
		if (lockedAt >= 0 && now - lockedAt < timeoutMs) {
			log.debug(name + " lock is held, taken " + (now - lockedAt) + " ms ago");
			return false;
		}
		if (lockedAt >= 0) {
			log.warn(name + " lock expired after " + (now - lockedAt) + " ms and is taken over");
		}
		lockedAt = now;
		holder = Thread.currentThread();
		return true;
	}

	/**
	 * Frees the lock, if the calling thread holds it.
	 */
	public synchronized void unlock() {
		// After a takeover the old thread's unlock does nothing, because holder now names the new
		// thread.
		if (holder == Thread.currentThread()) {
			lockedAt = -1;
			holder = null;
		}
	}

	/**
	 * @return true if the lock is taken and has not expired
	 */
	public synchronized boolean isLocked() {
		// Does not check which thread holds the lock.
		return lockedAt >= 0 && System.currentTimeMillis() - lockedAt < timeoutMs;
	}

	public String getName() {
		return name;
	}
}
