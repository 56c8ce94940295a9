/*
 * Declares one abstract query that returns a set of events for a namespace and a minute delta.
 */
package com.elnoto.v2.discovery;

import com.elnoto.libraries.vnnjsonobjects.Events;

import java.util.Set;

public abstract class EventInfo {
	public abstract Set<Events> events(String namespace, int timeDeltaMinutes);
}
