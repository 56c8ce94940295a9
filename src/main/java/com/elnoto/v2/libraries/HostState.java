package com.elnoto.v2.libraries;

/**
 * A state of the host the agent runs on (uptime, agent runtime and memory, TCP counters).
 */
public class HostState extends ValueDescState {

	public HostState() {
	}

	public HostState(String id, String name, String type, String value, String unit, String description,
			String timeStamp) {
		super(id, name, type, value, unit, description, timeStamp);
	}
}
