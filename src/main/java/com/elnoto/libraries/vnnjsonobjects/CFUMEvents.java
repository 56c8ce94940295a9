/*
 * Fixed set of firmware upgrade outcomes. Events.asFirmwareEvents puts a constant's text into
 * eventName and the constant's own name into keyWord. Renaming a constant therefore changes the
 * keyWord sent, and changing its text changes the name shown.
 */
package com.elnoto.libraries.vnnjsonobjects;

/**
 * Camera firmware upgrade (CFUM) outcomes reported as device events. The event name is the text
 * the collector shows.
 */
public enum CFUMEvents {
	/**
	 * Chosen by Events for a CancellationException or InterruptedException thrown by the upgrade.
	 */
	CANCELLED("Firmware upgrade cancelled"),
	CANCELLED_ON_RESTART("Firmware upgrade cancelled by agent restart"),
	ABORT_FAILED("Firmware upgrade abort failed"),
	/**
	 * Chosen by Events for a TimeoutException thrown by the upgrade.
	 */
	THREAD_TIMEOUT("Firmware upgrade timed out"),
	NO_CREDENTIALS("No credentials for camera"),
	NOT_SUPPORTED("Camera not supported for firmware upgrade"),
	NO_START_VERSION("Could not read camera firmware version"),
	MATCHES_EXPECTED("Camera firmware already matches upgrade version"),
	START_FAILED("Firmware upgrade failed to start"),
	STARTED("Firmware upgrade started"),
	REVERTED("Firmware upgrade reverted"),
	SUCCESS("Firmware upgrade succeeded"),
	UNEXPECTED_VERSION("Firmware upgrade gave an unexpected version");

	private final String eventName;

	CFUMEvents(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}
}
