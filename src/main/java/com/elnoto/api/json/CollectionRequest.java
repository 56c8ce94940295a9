/*
 * Request filled by Gson; when reset is absent, it reads as false.
 */
package com.elnoto.api.json;

/**
 * Request for the stored collection; {@code reset} asks for it to be reset after reading.
 */
public class CollectionRequest {

	private boolean reset;

	public boolean getReset() {
		return reset;
	}
}
