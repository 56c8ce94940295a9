/*
 * Plain holder for site settings, with getters only, so each value stays as parsed. A field
 * missing from the parsed input stays null, so callers must handle null maps as well as a null
 * interval.
 */
package com.elnoto.libraries.communicaton;

import java.util.Map;

/**
 * Site settings that the collector sends to the agent (parsed from its JSON).
 */
public class SiteConfigOptions {

	/** Seconds between camera fast polls, or null to keep the current interval. */
	private Long cameraFastPollSecondsInterval;
	/** Free-form agent parameters, as key/value pairs. */
	private Map<String, String> customAgentParams;
	/** Events the collector asks the agent to trigger, by event id. */
	private Map<String, String> triggeredEvents;

	public Long getCameraFastPollSecondsInterval() {
		return cameraFastPollSecondsInterval;
	}

	public Map<String, String> getCustomAgentParams() {
		return customAgentParams;
	}

	public Map<String, String> getTriggeredEvents() {
		return triggeredEvents;
	}
}
