/*
 * Wraps a log4j logger name in a Logger built outside the repository, whose parent is the
 * registered logger of that name. Level checks and normal logging therefore pass through that
 * logger, while the two-argument info can bypass the parent chain.
 */
package com.elnoto.viakoolibraries.utils.log;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j Logger that writes through the logger of the same name, so it follows the levels and
 * appenders configured for that name and its parents. It adds {@link #info(Object, boolean)},
 * which can keep a line out of the general logs and in a log configured for this name only
 * (such as the daily histogram logs).
 */
public class CustomLoggerAwareLogger extends Logger {

	private static final String FQCN = CustomLoggerAwareLogger.class.getName();

	/** The logger of the same name in the log4j hierarchy. */
	private final Logger named;

	protected CustomLoggerAwareLogger(String name) {
		super(name);
		this.named = LogManager.getLogger(name);
		// isInfoEnabled asks the repository whether INFO is disabled, so a logger built outside
		// the repository needs this set.
		this.repository = LogManager.getLoggerRepository();
		// Having no level or appenders of its own, this logger takes named's effective level and
		// hands its events to named's appenders and, through additivity, to those of named's
		// parents.
		this.parent = named;
	}

	public static CustomLoggerAwareLogger getLogger(String name) {
		return new CustomLoggerAwareLogger(name);
	}

	@SuppressWarnings("rawtypes")
	public static CustomLoggerAwareLogger getLogger(Class clazz) {
		return new CustomLoggerAwareLogger(clazz.getName());
	}

	/**
	 * Logs at INFO level.
	 *
	 * @param toGeneralLogs true to log like {@link #info(Object)}; false to write only to the
	 *                      appenders attached to this logger's own name, so the line appears in
	 *                      no other log (and nowhere if that name has no appender of its own)
	 */
	public void info(Object message, boolean toGeneralLogs) {
		if (!isInfoEnabled()) {
			return;
		}
		if (toGeneralLogs) {
			// FQCN makes location info point at the caller rather than at this class.
			forcedLog(FQCN, Level.INFO, message, null);
			return;
		}
		LoggingEvent event = new LoggingEvent(FQCN, this, Level.INFO, message, null);
		// Only named's own appenders are called, so the parent chain and additivity are bypassed.
		Enumeration<?> appenders = named.getAllAppenders();
		while (appenders.hasMoreElements()) {
			((Appender) appenders.nextElement()).doAppend(event);
		}
	}
}
