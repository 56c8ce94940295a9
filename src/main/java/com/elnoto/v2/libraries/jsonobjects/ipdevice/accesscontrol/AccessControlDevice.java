/*
 * An IPDevice with an enabled flag, whose sensors getOrAddACSensor keeps unique by identifier.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;

/**
 * An access control panel; its sensors are child components.
 */
public class AccessControlDevice extends IPDevice {
	private Boolean enabled;

	public AccessControlDevice(InetAddress ipAddr) {
		super(ipAddr);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The sensor of this panel with the same identifier as the given one, or the given sensor,
	 * added as a child component, when there is none.
	 */
	public ACSensor getOrAddACSensor(ACSensor sensor) {
		for (ACSensor existing : getComponentsSubtype(ACSensor.class, true)) {
			// Matches only on exact, equal identifier text. An existing sensor with a null
			// identifier never matches, and neither does a given sensor with a null identifier, so
			// such a sensor is always added. When a match is found, nothing is copied from the
			// given sensor.
			if (existing.getIdentifier() != null && existing.getIdentifier().equals(sensor.getIdentifier())) {
				return existing;
			}
		}
		addComponent(sensor);
		return sensor;
	}
}
