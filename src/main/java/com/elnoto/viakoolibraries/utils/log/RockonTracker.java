/*
 * Buffers events from any thread in one static list shared by the whole program, guarded by the
 * list's own monitor, until a collector drains it.
 */
package com.elnoto.viakoolibraries.utils.log;

import com.elnoto.libraries.vnnjsonobjects.Events;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the events raised while the agent works, until the next collection takes them into
 * the data sent to the collector.
 */
public class RockonTracker {

	private static final List<Events> events = new ArrayList<>();

	public static void addEvent(Events event) {
		if (event == null) {
			return;
		}
		synchronized (events) {
			events.add(event);
		}
	}

	/**
	 * @return the events added since the last call, which are removed from the tracker
	 */
	public static List<Events> getAndClearEvents() {
		synchronized (events) {
			// The copy and the clear happen under one lock, so each event lands in exactly one
			// drained batch; an empty tracker gives an empty list.
			List<Events> drained = new ArrayList<>(events);
			events.clear();
			return drained;
		}
	}
}
