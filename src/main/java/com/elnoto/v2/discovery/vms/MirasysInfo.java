/*
 * Gathers camera data from plain-text reads instead of a DOM parse. Drive letters found in dvr.xml
 * become recorder paths, and each camera's address, name, resolution and fps come from the
 * core-info section of a StartupLog file. The static block fixes the paths per system type.
 * getDeviceDataFromDms then merges one stream per camera into the caller's address map. The config
 * reports only a product name.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass=ServiceInstallStrategy.class,
services=@Service(name="DVRServer"))
@Default
@VMS
@Windows
@ApplicationScoped
public class MirasysInfo extends VmsClass {

	private static Logger log = Logger.getLogger(MirasysInfo.class.getName());

	/**
	 * Version number given to every Stream created here.
	 */
	private static final Integer IDEN_VER = 1;
	private static final String[] serviceNames = { "DVRServer" };
	private static final String[] critServiceNames = { "DVRServer" };
	private static final String[] cameraProcessNames = { "DVRServer.exe" };
  
	private static String installationLocation = null;
	
	private static final String agentVmsName = "MirasysInfo";
	
	/**
	 * Overwritten in getDeviceDataFromDms with each matching log path. The logs actually read come
	 * from that method's local list.
	 */
	private static String LOG_LOC;
	private static String LOG_FOLDER;
	private static String XML_CONF_LOC;
	
	static {
		// Decided once at class load, so the paths do not follow any later change in test-system
		// mode.
		if (BasicConfig.isTestSystem()) {
            LOG_LOC = "C:\\RACATESTSYSTEM\\StartupLog.txt";
            XML_CONF_LOC = "C:\\RACATESTSYSTEM\\dvr.xml";
            LOG_FOLDER = "C:\\RACATESTSYSTEM";
		} else {
			LOG_LOC = "C:\\Program Files\\DVMS\\DVR\\logs\\StartupLog.txt";
			XML_CONF_LOC = "C:\\Program Files\\DVMS\\DVR\\dvr.xml";
			LOG_FOLDER = "C:\\Program Files\\DVMS\\DVR\\logs";
		}
	}
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		String xmlConfigFileContents = FileSystemUtils.ReadTextFile(XML_CONF_LOC);
		// Each line with a drive element whose value starts with a letter and colon adds that
		// letter. For example, value="D:\Video" adds "D:". The set has no duplicates.
		Pattern drivePattern = Pattern.compile(".*<drive.*value=\"(\\w:).*");
		Set<String> driveLetters = new HashSet<>();
		for (String line : xmlConfigFileContents.split("\n")) {
			Matcher driveMatcher = drivePattern.matcher(line);
			if (driveMatcher.find()) {
				driveLetters.add(driveMatcher.group(1));
			}
		}
		// read through each startup log 
		// populate info into array of strings
		// find fps and local device paths
		File folder = new File(LOG_FOLDER);
		File[] listOfFiles = folder.listFiles();
		List<String> files = new ArrayList<>();
			
		for (int i = 0; i < listOfFiles.length; i++) {
		  if (listOfFiles[i].isFile()) {
			String logPath = listOfFiles[i].toString();
		    // Any file whose path contains StartupLog.txt counts, including names with extra
		    // suffixes. The order follows listFiles, which is unspecified.
		    if (logPath.contains("StartupLog.txt")) {
		    	LOG_LOC = LOG_FOLDER + "\\" + listOfFiles[i].getName();
				files.add(LOG_LOC);
			}
		  }
		}
		
		// contains the lines that contain camera data
		List<String> cameraLines = new ArrayList<String>();
		for (String file : files) {
			// Stops at the first file that produced camera lines, so later logs are read only when
			// earlier ones gave none.
			if (!cameraLines.isEmpty()) {
				break;
			}
			List<String> logFileContents = FileSystemUtils.ReadReverseTextFile(file);
			String listString = "";

			// Walks the returned list from its last element to its first, joining the lines with
			// newlines.
			for (int i = logFileContents.size() - 1; i >= 0; i--) {
				listString += logFileContents.get(i) + "\n";
			}

			String[] fileLines = listString.split("\n");

			boolean startCopying = false;
			// i steps forward by 1 until the first line containing the Core info marker. Then j
			// becomes -1, and lines above the marker are collected walking upward until a
			// DigitalIO: line or the start of the file. For example, a marker at index 50 collects
			// 49, 48 and so on, skipping blank lines. The marker line itself is not added.
			for (int i = 0, j = 1; i >= 0 && i < fileLines.length; i+=j) {
				String trimmedLine = fileLines[i].trim();
				// bail if past camera section
				if(startCopying && trimmedLine.equals("DigitalIO:")) {
					break;
				}

				// Add cameras items to the list
				if (startCopying && !trimmedLine.isEmpty()) {
					cameraLines.add(trimmedLine);
				}

				// Setting up where to start copying lines
				if (trimmedLine.contains("---- Core info ---")) {
					startCopying = true;
					j = -1;
				}
			}
		}
		
		List<List<String>> cameraGroups = new ArrayList<>();
		List<String> newCameraGroup = null;
		for (String line : cameraLines) {
			// each "IP video capture" line starts a new camera group
			if (line.contains("IP video capture")) {
				newCameraGroup = new ArrayList<>();
				cameraGroups.add(newCameraGroup);
			}
			// Lines before the first IP video capture line belong to no group and are dropped.
			if (newCameraGroup != null) {
				newCameraGroup.add(line);
			}
			}
		
		for (List<String> cameraGroup : cameraGroups) {
			String ipAddr = null;
			String cameraName = null;
  		    String resolution = null;
  		    Double fps = null;
  		    String IP_REGEX = ".*IP video capture:.*@(\\d+\\.\\d+\\.\\d+\\.\\d+).*";
			Pattern p = Pattern.compile(IP_REGEX);
			Matcher m = p.matcher(cameraGroup.get(0));
			if (m.find()) {
			    ipAddr = m.group(1);
			}
			  
			for (int k = 1; k < cameraGroup.size(); k++) {
				String line = cameraGroup.get(k);
				// For example, "Lobby ( 1 ) Video Resolution: 1920 x 1080, FPS: 25" gives the name
				// "Lobby " (the greedy group keeps the space), resolution "1920 x 1080" and fps
				// 25.0. When several lines match, the last one wins; when none do, the values stay
				// null.
				String NAME_RES_FPS_REGEX = "(.*)\\s*\\( \\d+ \\).+ Resolution: (\\d+ x \\d+).* FPS: (\\d+)";
				Pattern p2 = Pattern.compile(NAME_RES_FPS_REGEX);
				Matcher m2 = p2.matcher(line);
				if (m2.find()) {
					cameraName = m2.group(1);
					resolution = m2.group(2);
					fps = Double.parseDouble(m2.group(3));
				}
			  }
				
			Camera camera = null;
			InetAddress ipAddress = null;
			try {
				ipAddress = InetAddressUtils.forString(ipAddr);
			} catch (UnknownHostException e) {
				log.warn("Could not get ipAddress for " + ipAddr);
			}
			// A group whose address does not resolve is skipped.
			if (ipAddress == null) {
				continue;
			}
			// Name and address are set only on newly created cameras; an existing camera keeps its
			// own name.
			if (ipToCameraMap.containsKey(ipAddress)) {
				camera = ipToCameraMap.get(ipAddress);
			} else {
				camera = new Camera(ipAddress);
				ipToCameraMap.put(ipAddress, camera);
				camera.setName(cameraName);
				camera.setIpAddr(ipAddress);
		}
			// For each Mirasys Stream we are assuming that only one resolution is used	
			String streamName = cameraName;
			// One stream per camera under this agent name. Every stream gets the same driveLetters
			// set.
			Stream stream = camera.getOrAddStream(new Stream(agentVmsName, IDEN_VER));
			stream.setName(streamName);
			stream.setFps(fps);
			stream.setResolution(resolution);
			
			stream.setFromVms(true);
			stream.setRecorderPaths(driveLetters);
			stream.addRefIdentifier(getDmsRef());
		}
		return ipToCameraMap;
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		// Only the product name is filled; no version is read.
		config.setProductName("Mirasys");
		return config;
	}
	
	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}
	    
	@Override
	public List<WindowsServiceItem> getDmsServices() {	
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
}
