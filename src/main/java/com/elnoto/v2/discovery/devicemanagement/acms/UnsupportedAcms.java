/*
 * A fallback ACMS that reports nothing: the device map comes back untouched, with no services, no
 * connection process names and a null config. Because of @Vetoed, CDI does not discover it as a
 * bean, so it is only obtained by direct construction. It also holds a static blacklist of
 * executable names used by isTcpExeBlacklisted.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Vetoed;

import org.apache.log4j.Logger;

@Vetoed
@Windows
@ACMS
@Default
@Dependent
public class UnsupportedAcms extends AcmsClass {

	private static Logger log = Logger.getLogger(UnsupportedAcms.class.getName());
	
	/**
	 * Empty, so getConnectionProcessNames gives callers no process names to match.
	 */
	private final String[] PROCESS_NAMES = new String[] {};
	
	private static final String[] PROCESS_NAME_BLACKLIST = new String[] {
		"chrome.exe",
		"VirtualCamera.exe",
		"iexplore.exe",
		"firefox.exe",
		"null",
		"ManagementApplication.exe",
		"plugin-container.exe",
		"javaw.exe",
		"verint.vms.mediagateway.exe",
		"tomcat7.exe",
		"acmservice.exe",
		"genetecarchiver.exe",
		"edvrclient.exe",
		"genetecdirectory.exe",
		"genetecutility32.exe",
		"genetecutility64.exe",
		"recorder.exe",
		"smsvchost.exe"
	};
	
	private static final HashSet<String> PROCESS_BLACKLIST_HASHSET = new HashSet<String>();
	
	private String agentDmsName = "UNSUPPORTED ACMS";
	
	static {
		// Entries are lowercased once when the class loads, so lookups only need to lowercase the
		// input.
		for (String str : PROCESS_NAME_BLACKLIST)
			PROCESS_BLACKLIST_HASHSET.add(str.toLowerCase());
	}
	
	@Override
	protected String getAgentDmsName() {
		return agentDmsName;
	}
	
	/**
	 * determines if the executable name contains any of the
	 * blacklisted process names (case-insensitive).
	 */
	public static boolean isTcpExeBlacklisted(String exeName) {
		if ( exeName == null )
			return false;
		
		exeName = exeName.toLowerCase();
		
		// This is a substring match, not an equality check. "GoogleChrome.EXE" becomes
		// "googlechrome.exe", which contains "chrome.exe", so it returns true. "java.exe" matches
		// no entry, because "javaw.exe" is not a substring of it.
		for ( String blacklisted : PROCESS_BLACKLIST_HASHSET ) {
			if ( exeName.contains(blacklisted) )
				return true;
		}
		
		return false;
	}

	@Override
	public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
		return ipToDeviceMap;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return new ArrayList<WindowsServiceItem>();
	}
	
	@Override
	public String[] getConnectionProcessNames() {
		return PROCESS_NAMES;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		// Returns null rather than an empty DmsConfigItem, so callers must handle a missing
		// config.
		return null;
	}
}
