/*
 * Serves as a catch-all VMS entry that adds no devices, configuration or services:
 * getDeviceDataFromDms returns its argument unchanged, getDmsConfig returns null, getDmsServices
 * returns a new empty list and retention histograms throw UnsupportedOperationException. It still
 * supplies process names for connection detection, plus a static, class-wide blacklist that
 * isTcpExeBlacklisted checks executable names against.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled
@Windows
@Default
@VMS
@ApplicationScoped
public class UnsupportedVms extends VmsClass {

	private static Logger log = Logger.getLogger(UnsupportedVms.class.getName());

	private final String[] cameraProcessNames = {
			"Verint.VideoSolutions.Agent.exe",
			"Verint.VideoSolutions.Recorder.exe",
			"NvrServer.exe",
			"IPEntService.exe",
			"DVShellService.exe",
			"GSCServer.exe",
			"OmniArc.exe"
	};

	/**
	 * Entries are lowercased into cameraProcessHashSet at class load, so their case here does not
	 * matter.
	 */
	private static final String[] cameraProcessNameBlacklist = {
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
			"avigilonview.exe",
			"videoos.recorder.service.exe",
			"vms_dm.exe",
			"eventlistener.exe",
			"multimaxclientservice.exe",
			"wintarget.exe",
			"operatorclient.exe",
			"rms.exe",
			"recorder.exe",
			"smsvchost.exe"
	};

	private static final HashSet<String> cameraProcessHashSet = new HashSet<>();
	static {
		for (String s : cameraProcessNameBlacklist) {
			cameraProcessHashSet.add(s.toLowerCase());
		}
	}

	/**
	 * Matches by substring after lowercasing, not by exact name. For example, "MyRecorder.EXE"
	 * becomes "myrecorder.exe", which contains "recorder.exe", so the result is true. A null name
	 * returns false, and each call scans the whole set.
	 */
	public static boolean isTcpExeBlacklisted(String exeName) {
		if (exeName == null) return false;
		exeName = exeName.toLowerCase();
		for (String black : cameraProcessHashSet) {
			if (exeName.contains(black)) return true;
		}
		return false;
	}

	private String agentVmsName = "UNSUPPORTED VMS";
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return this.cameraProcessNames;
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(
			Map<InetAddress, Camera> ipToCameraMap) {
		return ipToCameraMap;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		// Callers receive null rather than an empty config item.
		return null;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return new ArrayList<>();
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(
			Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("UnsupportedVms: calculateRetentionHistogramsPerCamera unsupported");
	}
}
