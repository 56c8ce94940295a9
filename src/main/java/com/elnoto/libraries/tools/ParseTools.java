/*
 * Turns text from devices and camera URLs into values. CLI replies lose their echoed first line,
 * header and value lines are paired into maps, escaped values are decoded, and IPv4 addresses and
 * ports are taken from URLs or rebuilt from 32-bit numbers. The methods keep no state, and the
 * text helpers other than parseToHash give null for null.
 */
package com.elnoto.libraries.tools;

import com.cysalio.utils.storstac.StorstacObject;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing helpers for text from devices: the StorStac CLI's tables and camera URLs.
 * <p>
 * A StorStac "display" reply starts with one line that is not part of the data (the echoed
 * command), then gives records as a line of column names, a line of values and a separator
 * line. Names and values are separated by blanks; characters that would break that are escaped
 * in the values as the appliance does it ("\S" for a blank, "\," for ':', "\+" for ';', "\-"
 * for '=', "\t", "\n" and "\\"), which {@link #FixIssues} undoes.
 */
public class ParseTools {

	/**
	 * The \b anchors keep digits that belong to a longer number from being taken as the start or
	 * end of an address.
	 */
	private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b");
	/**
	 * Only the digits right after the colon are captured; the address part is matched but not
	 * kept.
	 */
	private static final Pattern IPV4_PORT = Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}:(\\d+)");

	/**
	 * Drops the first line of a CLI reply (the echoed command), so the text starts at the first
	 * header line.
	 * @return the rest, "" if there is no second line, or null for null
	 */
	public static String removeJunkFromBeginning(String reply) {
		if (reply == null) {
			return null;
		}
		int newline = reply.indexOf('\n');
		// A reply with no newline holds only the echoed line, so nothing is left of it.
		return newline < 0 ? "" : reply.substring(newline + 1);
	}

	/**
	 * Undoes the appliance's escapes in a value, e.g. "Mon,\S01\SJan" gives "Mon, 01 Jan"
	 * (the same decoding as {@link StorstacObject#decode_string}).
	 * @return the plain text, or null for null
	 */
	public static String FixIssues(String text) {
		return text == null ? null : StorstacObject.decode_string(text);
	}

	/**
	 * Pairs the blank-separated names of a header line with the values of the line under it.
	 * Names with no value left are not put in the map.
	 */
	public static HashMap<String, String> parseToHash(String header, String values) {
		HashMap<String, String> hash = new HashMap<String, String>();
		// Both lines are trimmed first, so leading blanks make no empty first name. An empty
		// header still splits into one empty name, which the check below skips.
		String[] names = header.trim().split("\\s+");
		String[] fields = values.trim().split("\\s+");
		// Pairs by position and stops at the shorter line: header "Name Size Free" with values
		// "vol1 10G" gives {Name=vol1, Size=10G}.
		for (int i = 0; i < names.length && i < fields.length; i++) {
			if (!names[i].isEmpty()) {
				hash.put(names[i], fields[i]);
			}
		}
		return hash;
	}

	/**
	 * @return the first IPv4 address in the text, e.g. "rtsp://10.1.2.3:554/live" gives
	 *         "10.1.2.3"; null if there is none
	 */
	public static String grabIpAddress(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = IPV4.matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * @return the port written after the first IPv4 address, e.g. 554 for "rtsp://10.1.2.3:554/";
	 *         null if there is none
	 */
	public static Integer grabPortAfterIPAddress(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = IPV4_PORT.matcher(text);
		// A digit run too long for an int makes Integer.valueOf throw NumberFormatException.
		return m.find() ? Integer.valueOf(m.group(1)) : null;
	}

	/**
	 * Writes an address stored as a 32-bit number, most significant byte first:
	 * 0x0A010203 gives "10.1.2.3".
	 */
	public static String convertIntIPToString(int ip) {
		return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
