/*
 * Reads the configuration of a Thrive surveillance install from the Windows registry and merges
 * its cameras into the caller's address-to-camera map. The constructor fills two static fields:
 * the base key, with the Wow6432Node variant tried first, and the uninstall key of an installed
 * program whose name starts with the Thrive product name. getDeviceDataFromDms and getDmsConfig
 * depend on these fields, so they assume a constructed instance. Device data comes from indexed
 * subkeys under MainConsole. After discovery, postDiscoveryVmsMods labels unbranded cameras
 * carrying this VMS's streams. Retention histograms match .dat file names only.
 */
package com.elnoto.v2.discovery.vms;

import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

import com.sun.jna.platform.win32.Advapi32Util;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Default
@ApplicationScoped
@VMS
@Windows
// root 0x80000002 is HKEY_LOCAL_MACHINE
@IsInstalled(strategyClass=RegistryInstallStrategy.class, 
    keys= { 
            @RegistryKey(root = 0x80000002, key="SOFTWARE\\Wow6432Node\\NIPsurveillance"),
            @RegistryKey(root = 0x80000002, key="SOFTWARE\\NIPsurveillance"),
        })
public class ThriveInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ThriveInfo.class.getName());

	private static final Integer IDEN_VER = 1;
	
	private final String [] serviceProcNames = {"MainConsole.exe"};
	private final String [] critServiceNames = {"MainConsole.exe"};
	private final String [] cameraProcessNames = {"MainConsole.exe"};
	
	static final String REG_KEY_32="SOFTWARE\\Wow6432Node\\NIPsurveillance";
	static final String REG_KEY_64="SOFTWARE\\NIPsurveillance";
	
	// Set by the constructor. If neither base key exists, it is not assigned there.
	private static String detectedRegKey = null;
	private static final String VersionValName = "DisplayVersion";
    private static final String DisplayNameValName = "DisplayName";
    private static final String InstallLocationValName = "InstallLocation";
    private static final String InstallDateValName = "InstallDate";

	private static final String THRIVE_MANUFACTURER = "Thrive";
    
    // The uninstall-registry key of the matching program, used by getDmsConfig for the display
    // name and version.
    private static String detectedInstallLocationRegKey = null;
	public ThriveInfo() {
        if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, REG_KEY_32))
            detectedRegKey = REG_KEY_32;
        else if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, REG_KEY_64))
        	detectedRegKey = REG_KEY_64;
        
        log.info("Thrive Detected Reg Key: " + detectedRegKey);

        String serviceExeLocation = null;

        Map<String,String> programsInRegistry = RegistryUtils.getInstalledProgramNames();

        for (Map.Entry<String, String> entry : programsInRegistry.entrySet()) {
            String progName = entry.getValue();
            String regKey = entry.getKey();
            
            // Case-insensitive prefix match. Because serviceExeLocation is never assigned, each
            // match overwrites the previous one, so the last matching entry in map iteration order
            // is kept.
            if (progName.toLowerCase().startsWith("thrive intelligence ip surveillance system")) {
                String installDate = Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE,regKey, InstallDateValName)
                        ? Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, InstallDateValName) : null;
                String installLocation = Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE,regKey, InstallLocationValName)
                        ? Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, InstallLocationValName) : null;
                
                log.info("Thrive Entry: '" + progName + "' at " + regKey + " - Install Date - " + installDate, false);
            
                if (serviceExeLocation == null) {
                    // no service path to compare with, so the matching entry is taken
                    detectedInstallLocationRegKey = regKey;
                } else {
                    String modifiedExePath = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);
                    if (!modifiedExePath.endsWith("\\"))
                        modifiedExePath += "\\";
                    if (modifiedExePath.equals(installLocation))
                    	detectedInstallLocationRegKey = regKey;
                }
            }
		
        }
        log.info("Thrive detected final installation reg_key: " + detectedInstallLocationRegKey);

    }
	// One hex character, then five captured digits, then anything ending in .dat. For example,
	// "A00003x.dat" captures "00003", the same width as the retention match field of device index
	// 3.
	protected String thriveRegex = "[0-9A-F](\\d{5}).+\\.dat";
	protected String videoFileType = ".dat";
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}
	
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, thriveRegex, RetentionRunType.FILENAME_ONLY);
	}


	// Cameras are read from <reg key>\MainConsole\IODevice\Device## (count in IODevice DeviceCount),
	// recording location paths from the MainConsole StorageLocation# values
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// There is no try in this method. A missing registry value makes its read throw, and the
		// exception leaves the method before the map is returned.
		int numCameras = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, detectedRegKey + "\\MainConsole\\IODevice", "DeviceCount");
		
		Set<String> recordingPaths = new HashSet<String>();
				
		// Storage locations are read as StorageLocation0 through StorageLocation(count-1), and
		// every camera shares the resulting set.
		int storageLocationCount = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, detectedRegKey + "\\MainConsole", "StorageLocationCount");
		for (int k=0; k<storageLocationCount; ++k) {
			String storagePath = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, detectedRegKey + "\\MainConsole", "StorageLocation"+k);
			recordingPaths.add(storagePath);
		}

		// Devices are taken to be numbered consecutively from zero up to DeviceCount-1.
		for (int k=0; k<numCameras; ++k) {
			// For k=7 the keys are Device07, IPCam07, IP0007 and IP0007\ChannelDefault. Above 99,
			// %02d grows to Device100.
			String ioDeviceRegKey = detectedRegKey + "\\MainConsole\\IODevice\\Device" + String.format("%02d", k);
			String ipCameraRegKey = detectedRegKey + "\\MainConsole\\IPCamera\\IPCam" + String.format("%02d", k);
			String ptzRegKey = detectedRegKey + "\\MainConsole\\PTZControl\\IP"+ String.format("%04d", k);
			String recordingScheduleRegKey = detectedRegKey + "\\MainConsole\\Schedule\\IP"+ String.format("%04d", k) + "\\ChannelDefault";

			
			String ipAddr = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, ioDeviceRegKey, "IPAddress");

			Integer port = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, ioDeviceRegKey, "Port");
			String cameraName = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, ioDeviceRegKey, "Name");
			String model = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, ipCameraRegKey, "ModelType");
			// PTZ counts as enabled only when Enable is exactly 1.
			Boolean ptzEnabled = (Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, ptzRegKey, "Enable") == 1) ? true : false;
			Integer fps = null;
			String resolution = null;
			String codec = null; 
			
			String[] recordingScheduleKeys = Advapi32Util.registryGetKeys(HKEY_LOCAL_MACHINE, recordingScheduleRegKey);
			// More than one schedule subkey raises a critical event. The loop below then keeps the
			// values from the last subkey.
			if(recordingScheduleKeys.length > 1)
				RockonTracker.addEvent(new Events("Thrive Event", "129391039", "critical", "Thrive has more than one recordingScheduleKeys"));
			
			// With no schedule subkeys, fps, resolution and codec stay null. A null fps skips
			// setFps, while resolution and codec are still set to null.
			for(String recordKey: recordingScheduleKeys) {
				recordKey = recordingScheduleRegKey + "\\" + recordKey;
				fps = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, recordKey, "RecordedFrameRate");
				resolution = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, recordKey, "RecordedResolution");
				codec = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, recordKey, "RecordedVideoFormat");	
			}
			
			// retention match field is the zero-padded device index
			String retentionMatchField = String.format("%05d", k);
			Set<String> retentionMatchFields = new HashSet<String>();
			retentionMatchFields.add(retentionMatchField);
			
			Camera camera = null;

			InetAddress ipAddress = null; 
			try {
				ipAddress = InetAddressUtils.forString(ipAddr);
			} 
			catch (UnknownHostException e) {
				log.warn("Could not get ipAddress for " + ipAddr);
			}
			// An unresolvable address skips this device, even though its registry values have
			// already been read.
			if (ipAddress == null) {
				continue;
			}
			
			if (ipToCameraMap.containsKey(ipAddress)) {
				camera = ipToCameraMap.get(ipAddress);
			} else {
				camera = new Camera(ipAddress);
				ipToCameraMap.put(ipAddress, camera);
			}
		
			camera.setName(cameraName);
			camera.addConfiguredPort(port);
			// Uses the zero-based device index.
			camera.setNumber(k);
			camera.setModel(model);
			Stream stream = camera.getOrAddStream(new Stream(getDmsNameFromAgent(), IDEN_VER));
			stream.setIsPTZ(ptzEnabled);
			if (fps != null)
				stream.setFps(new Double(fps));
			stream.setResolution(resolution);
			stream.setCodec(codec);
			stream.setRetentionMatchFields(retentionMatchFields);
			stream.setRecorderPaths(recordingPaths);
			stream.addRefIdentifier(getDmsRef());
		}
		return ipToCameraMap;
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem configItem = new DmsConfigItem();
		configItem.setProductName("Thrive");
		// Keeps the default name "Thrive" with no version when no uninstall key was found or a
		// value read fails.
		if (detectedInstallLocationRegKey != null) {
		    try {
		        configItem.setProductName(Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, detectedInstallLocationRegKey, DisplayNameValName));
		    } catch (Exception e) {
		    	// do nothing; this is expected since execution fails if doesn't find value
		    }
		    try {
		        configItem.setProductVersion(Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, detectedInstallLocationRegKey, VersionValName));
		    } catch (Exception e) {
		    	// do nothing; this is expected since execution fails if doesn't find value
		    }
		}
		
		return configItem;
	}

	// Sets the Thrive manufacturer on each camera that has no manufacturer yet and has a stream
	// whose VMS name equals getDmsNameFromAgent(), the name passed when this class creates its
	// streams. The break stops at the first such stream on a camera, and the same map is returned.
	public Map<InetAddress, Camera>
	postDiscoveryVmsMods(Map<InetAddress, Camera> ipToCameraMap) {
		
		for (Camera cam : ipToCameraMap.values()) {
			for (Stream stream : cam.getStreams()) {
				if (stream.getVmsName().equals(getDmsNameFromAgent()) && cam.getManufacturer() == null) {
					cam.setManufacturer(THRIVE_MANUFACTURER);
					break;
				}
			}
		}
	
		return ipToCameraMap;
	}
	
	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsProcessesAsServices(serviceProcNames, critServiceNames);
	}

	// The name returned by getAgentDmsName. Because it is a static final constant, declaring it at
	// the end of the class does not matter.
	private static final String agentVmsName = "ThriveInfo";
}
