/*
 * Adds only a write-only device name to the inherited reading fields and creation timestamp.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * A sensor reading from ipmitool or lm-sensors, with the device that gave it.
 */
public class IpmiMeasurement extends Measurement {

	private String deviceName;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
