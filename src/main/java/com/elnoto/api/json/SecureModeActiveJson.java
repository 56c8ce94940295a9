/*
 * Answer whose active flag is false until setActive is called.
 */
package com.elnoto.api.json;

/**
 * Answer telling whether secure mode is active.
 */
public class SecureModeActiveJson extends JsonResponse {

	private boolean active;

	public void setActive(boolean active) {
		this.active = active;
	}
}
