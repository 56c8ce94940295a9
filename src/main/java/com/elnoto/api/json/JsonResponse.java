/*
 * Answer base that the Controller writes as JSON; worked starts true, and only setError turns it
 * false.
 */
package com.elnoto.api.json;

/**
 * Base of the API's JSON answers: whether the call worked and, if not, the error and its details.
 */
public class JsonResponse {

	private boolean worked = true;
	private String error;
	private String errorDetails;

	/**
	 * Marks the call as failed with the given message.
	 */
	public void setError(String error) {
		setError(error, null);
	}

	/**
	 * Marks the call as failed with the given message and details.
	 */
	public void setError(String error, String errorDetails) {
		// The one-argument form passes null, which clears any earlier details.
		this.worked = false;
		this.error = error;
		this.errorDetails = errorDetails;
	}

	public boolean getWorked() {
		return worked;
	}
}
