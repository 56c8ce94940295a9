/*
 * Recognises network share names and normalises them for comparison. Both methods are static and
 * give a neutral answer for null.
 */
package com.elnoto.libraries.types;

/**
 * Helpers for network share paths ("\\server\share", "//server/share" or a mount name such as
 * "server\share").
 */
public class FilePath {

	/**
	 * @return true if the name is a network share: it starts with two slashes or backslashes, or
	 *         it has the form server\share with no drive letter
	 */
	public static boolean isNAS(String path) {
		if (path == null) {
			return false;
		}
		String trimmed = path.trim();
		if (trimmed.startsWith("\\\\") || trimmed.startsWith("//")) {
			// A lone "\\" or "//" has no server name, so it is not a share.
			return trimmed.length() > 2;
		}
		// Example: "srv\share" matches because its first part has no slash, backslash or colon;
		// "C:\data" does not because of the colon.
		return trimmed.matches("[^\\\\/:]+\\\\[^\\\\/:].*");
	}

	/**
	 * @return the share path in lower case with its leading and trailing slashes and backslashes
	 *         removed, so "\\Server\Share\" gives "server\share"; null gives null
	 */
	public static String getShareWithoutSlash(String share) {
		if (share == null) {
			return null;
		}
		return share.trim().replaceAll("^[\\\\/]+", "").replaceAll("[\\\\/]+$", "").toLowerCase();
	}
}
