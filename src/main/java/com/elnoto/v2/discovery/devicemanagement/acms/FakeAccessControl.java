/*
 * Supplies a fixed access-control management source whose installed check uses the test-system
 * strategy. It reports a constant product name and version, a fixed set of monitored and critical
 * Windows services, one connection process name and two devices at hard-coded addresses. The base
 * class drives it through these overrides. getDeviceDataFromDms adds to and returns the caller's
 * map rather than building a new one.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.TestSystemInstallStrategy;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass=TestSystemInstallStrategy.class)
@ACMS
@Default
@Dependent
public class FakeAccessControl extends AcmsClass {
	private static Logger log = Logger.getLogger(FakeAccessControl.class.getName());
	/**
	 * Every name in critServiceNames also appears here, and both arrays are handed together to the
	 * base class's getDmsServicesByName.
	 */
	private static final String[] serviceNames = {"AppReadiness", "TOTALLYFAKESERV"};
	private static final String[] critServiceNames = {"AppReadiness"};
	private static final String[] accessControlProcessNames = {"FAKE.LOL" };
	
	private static final String agentDmsName = "Fake Access Control";

	
	@Override
	protected String getAgentDmsName() {
		return agentDmsName;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("Fake Access Control");
		config.setProductVersion("1.2.3.4");
		return config;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
	
	@Override
	public String[] getConnectionProcessNames() {
		return accessControlProcessNames;
	}


	@Override
	public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(
			Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
	
		// Each address is parsed on its own. If parsing throws, only a warning is logged, and the
		// device is still created and stored under whatever ipAddress holds.
		String fakeIP = "203.0.113.10";
		InetAddress ipAddress1 = null;
		try {
			ipAddress1 = InetAddressUtils.forString(fakeIP);
		} catch (UnknownHostException e) {
			log.warn("Could not get ipAddress for " + fakeIP);
		}
		AccessControlDevice dev1 = new AccessControlDevice(ipAddress1);
		ipToDeviceMap.put(ipAddress1, dev1);		
		
		String fakeIP2 = "203.0.113.20";
		InetAddress ipAddress2 = null;
		try {
			ipAddress2 = InetAddressUtils.forString(fakeIP2);
		} catch (UnknownHostException e) {
			log.warn("Could not get ipAddress for " + fakeIP2);
		}
		AccessControlDevice dev2 = new AccessControlDevice(ipAddress2);
		ipToDeviceMap.put(ipAddress2, dev2);	
		// Only the second device is marked online; the first keeps the default AccessControlDevice
		// gives it. Setting it after the put still reaches the stored entry because the map holds
		// the same object.
		dev2.setOnline(true);
		
		
		return ipToDeviceMap;
	}
}
