/*
 * Logs elapsed wall-clock milliseconds in two separate ways: named timers kept in a map, and a
 * chain of checkpoints measured from the previous checkpoint and from construction. The two share
 * only the logger.
 */
package com.elnoto.viakoolibraries.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Measures how long steps take and logs it. Named timers are started, read and closed with
 * {@link #startTimer}, {@link #printTime} and {@link #closeTimer}; {@link #checkpoint} logs the
 * time since the previous checkpoint and/or since this object was created.
 */
public class RuntimeService {

	private static Logger log = Logger.getLogger(RuntimeService.class.getName());

	private final Map<String, Long> timers = new HashMap<>();
	private final long createdAt = System.currentTimeMillis();
	/**
	 * The first step is measured from construction.
	 */
	private long lastCheckpoint = createdAt;
	private final boolean logSinceLast;
	private final boolean logSinceStart;

	/**
	 * Checkpoints log both the time since the previous checkpoint and the total.
	 */
	public RuntimeService() {
		this(true, true);
	}

	/**
	 * @param logSinceLast whether checkpoints log the time since the previous checkpoint
	 * @param logSinceStart whether checkpoints log the time since this object was created
	 */
	public RuntimeService(boolean logSinceLast, boolean logSinceStart) {
		this.logSinceLast = logSinceLast;
		this.logSinceStart = logSinceStart;
	}

	public void checkpoint(String label) {
		checkpoint(label, logSinceLast, logSinceStart);
	}

	/**
	 * Logs the times chosen for this checkpoint and starts the next interval.
	 */
	public void checkpoint(String label, boolean sinceLast, boolean sinceStart) {
		long now = System.currentTimeMillis();
		StringBuilder message = new StringBuilder(label);
		// For an object created at t=1000, a checkpoint at t=1500 logs "label - step: 500 ms -
		// total: 500 ms", and the next one at t=2200 logs a step of 700 and a total of 1200.
		if (sinceLast) {
			message.append(" - step: ").append(now - lastCheckpoint).append(" ms");
		}
		if (sinceStart) {
			message.append(" - total: ").append(now - createdAt).append(" ms");
		}
		// With both flags false, nothing is logged.
		if (sinceLast || sinceStart) {
			log.info(message);
		}
		// Moved even when nothing was logged, so a silent checkpoint still starts the next step.
		lastCheckpoint = now;
	}

	/**
	 * Starts (or restarts) the timer of that name.
	 */
	public void startTimer(String name) {
		timers.put(name, System.currentTimeMillis());
	}

	/**
	 * Logs the time since the timer was started, with the message.
	 *
	 * @return the milliseconds since the timer was started; a timer that was not started is
	 *         started now and gives 0
	 */
	public long printTime(String name, String message) {
		long now = System.currentTimeMillis();
		Long start = timers.get(name);
		if (start == null) {
			timers.put(name, now);
			start = now;
		}
		// The timer is not reset, so repeated calls report the time since startTimer, not since
		// the last print.
		long elapsed = now - start;
		log.info(name + " - " + message + ": " + elapsed + " ms");
		return elapsed;
	}

	/**
	 * Removes the timer of that name.
	 */
	public void closeTimer(String name) {
		// A later printTime on a closed name starts that timer afresh and reports 0.
		timers.remove(name);
	}
}
