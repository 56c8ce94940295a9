/*
 * Turns raw text into trimmed strings, numbers and drive letters without throwing, so callers get
 * null or "" instead of an exception on missing or malformed input. formatPathToDriveLetter only
 * delegates to validateDriveLetter.
 */
package com.elnoto.libraries.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Null-safe conversions of text read from VMS databases, config files and command output.
 */
public class FormatUtils {

	/**
	 * @return the text trimmed, or null for null
	 */
	public static String attemptTrim(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * @return the object's text, or "" for null
	 */
	public static String castToString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * @return the exception with its stack trace, as printed
	 */
	public static String formatExceptionToString(Exception e) {
		return ExceptionUtils.getStackTrace(e);
	}

	/**
	 * @return the number in the trimmed text, or null if there is none
	 */
	public static Integer parseInteger(String text) {
		// Null text (trim throws) and unparsable text both land in the catch, so " 42 " gives 42
		// while null, "" or "4.2" give null.
		try {
			return Integer.valueOf(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the number in the trimmed text, or null if there is none
	 */
	public static Long parseLong(String text) {
		try {
			// Same as parseInteger but with long range, so "3000000000" parses here though it
			// overflows Integer.
			return Long.valueOf(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the number in the trimmed text, or null if there is none
	 */
	public static Double parseDouble(String text) {
		try {
			// Double.valueOf also accepts forms such as "1e3" (1000.0) and "NaN".
			return Double.valueOf(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives a drive letter in the form "C:" whether it came as "c", "C:" or "C:\". Anything else,
	 * such as a network share, is returned unchanged.
	 */
	public static String validateDriveLetter(String driveLetter) {
		// A letter alone, or a letter with ":" and an optional slash of either kind, matches: "d",
		// "D:" and "d:/" all give "D:", while "D:\data", a share path or null come back untouched.
		if (driveLetter != null && driveLetter.matches("[A-Za-z](:[\\\\/]?)?")) {
			return driveLetter.substring(0, 1).toUpperCase() + ":";
		}
		return driveLetter;
	}

	/**
	 * @return the drive ("C:") of a root path such as "C:\"
	 */
	public static String formatPathToDriveLetter(String path) {
		return validateDriveLetter(path);
	}
}
