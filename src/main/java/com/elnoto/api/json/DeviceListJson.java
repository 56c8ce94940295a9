/*
 * Works in both directions: Gson fills type from the request, and the setters fill the answer's
 * device lists, which are written together with the inherited worked and error fields.
 */
package com.elnoto.api.json;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.util.List;

/**
 * Request for the stored devices of a type (the device class's full name), and the answer listing
 * them as devices or as device rows.
 */
public class DeviceListJson extends JsonResponse {

	private String type;
	private List<? extends IPDevice> devices;
	private List<DeviceConfigDto> deviceDtos;

	public boolean hasType() {
		return getType() != null;
	}

	/**
	 * @return the device class named by type, or null if it names none
	 */
	public Class<? extends IPDevice> getType() {
		if(type == null) {
			return null;
		}
		try {
			// Loads the class without running its static initializers. For example,
			// java.lang.String loads but is not an IPDevice, so it gives null, as does an unknown
			// name; hasType is false in both cases.
			Class<?> clazz = Class.forName(type, false, DeviceListJson.class.getClassLoader());
			return IPDevice.class.isAssignableFrom(clazz) ? clazz.asSubclass(IPDevice.class) : null;
		} catch(ClassNotFoundException e) {
			return null;
		}
	}

	public void setDevices(List<? extends IPDevice> devices) {
		this.devices = devices;
	}

	public void setDeviceDtos(List<DeviceConfigDto> deviceDtos) {
		this.deviceDtos = deviceDtos;
	}
}
