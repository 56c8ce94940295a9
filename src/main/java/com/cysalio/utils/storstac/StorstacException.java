/*
 * Checked exception for protocol failures: malformed commands, failed logins, missing replies, and
 * reply input left unparsed.
 */
package com.cysalio.utils.storstac;

class StorstacException extends Exception {
	private static final long serialVersionUID = 1L;

	public StorstacException() {
        super();
	}
	public StorstacException(String message) {
        super(message);
	}
}
