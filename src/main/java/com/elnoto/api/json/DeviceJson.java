/*
 * Request wrapper for one device row; hasDevice is false when the body has no device, so callers
 * check it before getDeviceDto.
 */
package com.elnoto.api.json;

import com.elnoto.db.deviceconfig.DeviceConfigDto;

/**
 * Request naming one stored device row, in the form the device list gives it (with its id).
 */
public class DeviceJson {

	private DeviceConfigDto device;

	public boolean hasDevice() {
		return device != null;
	}

	public DeviceConfigDto getDeviceDto() {
		return device;
	}
}
