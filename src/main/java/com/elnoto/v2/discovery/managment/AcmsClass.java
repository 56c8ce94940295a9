/*
 * Base for access-control management systems. It fixes the device type to AccessControlDevice and
 * supplies a fresh Acms record whenever the parent builds a management reference.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Acms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;

import java.net.InetAddress;
import java.util.Map;

public abstract class AcmsClass extends DmsClass<AccessControlDevice>
{
	@Override
	public Acms getNewDms() {
		return new Acms();
	}
	abstract public Map<InetAddress, AccessControlDevice>  getDeviceDataFromDms(Map<InetAddress, AccessControlDevice>  cameraTable);
}
