/*
 * Ties a login to a device by IP address. It is built either from an IPDevice, taking that
 * device's current address, or through forCamera from a bare address.
 */
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;

/**
 * The login of a device (for example a camera), keyed by the device's IP address.
 */
public class DeviceCredentialDto extends CredentialDto {
	private InetAddress ipAddress;

	/** The credentials of the given device. */
	public DeviceCredentialDto(IPDevice device) {
		// Reads the address once, so a later change on the device does not reach this object; a
		// null device throws NullPointerException.
		this.ipAddress = device.getIpAddr();
	}

	private DeviceCredentialDto(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	/** The credentials of the camera at the given address. */
	public static DeviceCredentialDto forCamera(InetAddress ipAddress) {
		return new DeviceCredentialDto(ipAddress);
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}
}
