/*
 * Records, as a child component, whether the device was online.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * The measured state of a device (online status, bitrate and other states) as a child component
 * of the device.
 */
public class IPDeviceStats extends Component {
	private Boolean online;

	/**
	 * Takes a primitive, so once set the value is never null.
	 */
	public void setOnline(boolean online) {
		this.online = online;
	}
}
