/*
 * Resolves message keys against one bundle loaded when the class initialises. A missing entry
 * shows as its key instead of failing.
 */
package com.elnoto.libraries.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the program's log and reply texts in the bundle com/elnoto/libraries/utils/messages.
 */
public class MessageUtils {

	/**
	 * Loaded once with the default locale. If the bundle itself cannot be found, the class fails
	 * to initialise.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.elnoto.libraries.utils.messages");

	/**
	 * @return the text for key, or the key itself if the bundle has none
	 */
	public static String message(String key) {
		try {
			return MESSAGES.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
