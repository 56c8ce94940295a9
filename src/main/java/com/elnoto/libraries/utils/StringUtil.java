/*
 * Counts substring matches between two token collections for device name matching.
 */
package com.elnoto.libraries.utils;

import java.util.Collection;

/**
 * Token comparisons for matching device names.
 */
public class StringUtil {

	/**
	 * Counts the tokens of the first collection that contain at least one token of the second.
	 * Empty tokens are ignored on both sides.
	 */
	public static int countTokenContainMatches(Collection<String> tokens, Collection<String> searchTokens) {
		int count = 0;
		for (String token : tokens) {
			if (token.isEmpty()) {
				continue;
			}
			for (String search : searchTokens) {
				if (!search.isEmpty() && token.contains(search)) {
					count++;
					// The break counts each token once even when several search tokens match:
					// tokens "cam01" and "door" with search tokens "cam" and "01" give 1.
					break;
				}
			}
		}
		return count;
	}
}
