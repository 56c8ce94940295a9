/*
 * Formats dates as ISO-8601 text in UTC and parses device time stamps. Each call builds its own
 * SimpleDateFormat, so no formatter is shared between threads.
 */
package com.elnoto.libraries.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats time stamps as ISO-8601 in UTC, e.g. "2024-05-01T13:45:00.000Z", and reads the
 * "yyyy-MM-dd HH:mm:ss" times that devices report.
 */
public class DateUtils {

	private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final String DEVICE_TIME = "yyyy-MM-dd HH:mm:ss";

	/**
	 * @return the current time as ISO-8601 in UTC
	 */
	public static String getDate() {
		return getDate(new Date());
	}

	/**
	 * @return the date as ISO-8601 in UTC, or null for null
	 */
	public static String getDate(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat(ISO_8601);
		// Without this the formatter would use the JVM's default zone while the pattern still ends
		// in a literal 'Z'.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/**
	 * Reads a local time written as "yyyy-MM-dd HH:mm:ss"; text after it is ignored.
	 */
	public static Date toNewDate(String text) throws ParseException {
		// Parsed in the JVM's default time zone. parse(String) throws ParseException when the
		// start of the text does not match.
		return new SimpleDateFormat(DEVICE_TIME).parse(text);
	}
}
