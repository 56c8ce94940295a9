/*
 * Reads the configuration of a 3xLOGIC VIGIL recorder from the Windows registry and merges its IP
 * cameras into the caller's address-to-camera map. The base key is chosen once, in the static
 * initializer, and shared by every instance. getDeviceDataFromDms makes two passes over the base
 * key's subkeys. The first pass turns each enabled Channel subkey into a Camera and Stream and
 * copies the POS storage-days goal onto them. The second pass attaches recording paths from
 * Destinations subkeys. Retention histograms match .mjp files against a regex that spans the file
 * path.
 */
package com.elnoto.v2.discovery.vms;

import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

import com.sun.jna.platform.win32.Advapi32Util;
import com.elnoto.annotation.dms.VMS;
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
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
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
@IsInstalled(strategyClass=ServiceInstallStrategy.class, 
services= { 
        @Service(name = "VIGIL Stream Server Service"),
    })
public class ThreeXLogicInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ThreeXLogicInfo.class.getName());

	// Identifier version passed into every Stream this class creates.
	private static final Integer IDEN_VER = 1;
	
	// The same VIGIL executable serves as the service, the critical service and the
	// camera-connection process.
	private final String [] serviceProcNames = {"VIGIL.exe"};
	private final String [] critServiceNames = {"VIGIL.exe"};
	private final String [] cameraProcessNames = {"VIGIL.exe"};
	private static final String agentVmsName = "3XLogicVigil";

	private static final String REG_KEY_BASE_32="SOFTWARE\\CSI Tech\\Vigil DVR";
	private static final String REG_KEY_BASE_64="SOFTWARE\\Wow6432Node\\CSI Tech\\Vigil DVR";
	
	private static String REG_KEY_BASE;

	private static final String TYPE = "Type";
	private static final String PATH = "Path";
    private static final String DESTINATIONS = "Destinations";
	
	
    
    static{
        // Runs once, when the class loads. The key without Wow6432Node is tried first, so it wins
        // if both exist. If neither key exists, REG_KEY_BASE stays null for every instance.
        if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, REG_KEY_BASE_32))
        	REG_KEY_BASE = REG_KEY_BASE_32;
        else if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, REG_KEY_BASE_64))
        	REG_KEY_BASE = REG_KEY_BASE_64;
        else {
        	REG_KEY_BASE = null;
        }
    }
	
	public ThreeXLogicInfo() {
		log.info("ThreeXLogic Reg Key: " + REG_KEY_BASE);
	}
	
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}
	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("3xLOGIC VIGIL");
		
		try {
			// EXE_PATH is an instance field, so it is already set here even though it is declared
			// further down. If the version read fails, the error is logged and the config carries
			// only the product name.
			config.setProductVersion(FileSystemUtils.getFileVersion(EXE_PATH));
		}
		catch(Exception e) {
			log.error("", e);
		}
		
		return config;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsProcessesAsServices(serviceProcNames, critServiceNames);
	}

    // Fixed install location; getDmsConfig reads the product version from it.
    private final String EXE_PATH = "C:\\Program Files (x86)\\Vigil\\Server\\vigil.exe";
    private final String [] DETECTION_SERVICE = {"VIGIL Stream Server Service"};
  
    private static String videoFileType = ".mjp";
    // Matches eight digits, a directory separator, one or two digits, another separator, and then
    // digits whose first two are captured. For example, 12345678\7\0345 captures "03", which has
    // the same two-digit width as the retention match field set below.
    private static String fileRegex = "\\d{8}\\\\\\d{1,2}\\\\(\\d{2})\\d+";
    @Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToDeviceMap) {
        try{
	       	String[] subKeys = Advapi32Util.registryGetKeys(HKEY_LOCAL_MACHINE, REG_KEY_BASE);
	       	Stream stream = null;
	       	String channelNumberStr = null;
	       	List<Stream> streams = new ArrayList<Stream>();
		    // First pass: Channel subkeys produce streams, and POSSettings subkeys set retention
		    // goals on the streams collected so far.
		    for(String key: subKeys) { 
		    	// Each subkey is wrapped in its own try, so a bad channel (for example, a missing
		    	// CameraName or a non-numeric suffix) is logged and the loop moves on.
		    	try {
		    		if(key.startsWith("Channel")) {
		            String regKey = REG_KEY_BASE + "\\" + key;
		            String ipAddr = null;
		            String fwVersion = null;
		            String model = null;
		            String serialNum = null;
		           
		            if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraAddress"))
		                ipAddr = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, "IPCameraAddress");
		        
		            if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraFirmwareVer"))
		                fwVersion = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, "IPCameraFirmwareVer");
		     
		            if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraModel"))
		                model = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, "IPCameraModel");
		        
		            if (Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraSerialNum"))
		                serialNum = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE,regKey, "IPCameraSerialNum");
					
		    		Boolean ipCameraEnabled = null;
		    		// Only the value 1 counts as enabled. A missing value leaves this null, and
		    		// the channel is then skipped.
		    		if(Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraEnabled")) {
		    			int enabledInt = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, regKey, "IPCameraEnabled");
		    			ipCameraEnabled = (enabledInt == 1) ? true : false;
		    		}
		    		
		    		channelNumberStr = key.replace("Channel", "");
		    		// For example, "Channel12" gives 12. A suffix that is not a number throws, and
		    		// the per-key catch handles it.
		    		int channelNumber = Integer.parseInt(channelNumberStr);
		    		log.info("channel number: " + channelNumber);
		    		
		    		// CameraName is read only for cameras that pass this check, so it must exist
		    		// for them.
		    		if(ipAddr != null && !ipAddr.isEmpty() && ipCameraEnabled != null && ipCameraEnabled) {
		    			String cameraName = Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, regKey, "CameraName");
		    			
		    			log.info("ipaddr: " + ipAddr);
		    			log.info("cameraName: " + cameraName);
		    			log.info("enabled: " + ipCameraEnabled);
		    			log.info("fwVersion: " + fwVersion);
		    			log.info("model: " + model);
		    			log.info("serialNum: " + serialNum);
		    			
		    			Camera camera = null;
		        		InetAddress ipAddress = null; 
		        		try {
		    				// If the address cannot be resolved, ipAddress stays null and the row
		    				// is skipped.
		    				ipAddress = InetAddressUtils.forString(ipAddr);
		    			} 
		    			catch (UnknownHostException e) {
		    				log.warn("Could not get ipAddress for " + ipAddr);
		    			}
		    			if (ipAddress == null) {
		    				continue;
		    			}
		    			
		    			// A camera already found at this address is updated in place, so its name,
		    			// firmware, model and serial are overwritten, possibly with null.
		    			if (ipToDeviceMap.containsKey(ipAddress)) {
		    				camera = ipToDeviceMap.get(ipAddress);
		    			} else {
		    				camera = new Camera(ipAddress);
		    				ipToDeviceMap.put(ipAddress, camera);
		    			}

		    			camera.setName(cameraName);
		    			camera.setFirmwareVersion(fwVersion);
		    			camera.setModel(model);
		    			camera.setSerialNumber(serialNum);
		    			
						if(Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "IPCameraType")) {
							int cameraType = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, regKey, "IPCameraType");
							log.info("camera Type: " + cameraType);
							// Only these two type values set the manufacturer. For any other
							// value, or with no type at all, the existing manufacturer is left
							// unchanged.
							if(cameraType == 22 || cameraType == 69) {
								camera.setManufacturer("3xLOGIC");
							}
						}	
		    			stream = camera.getOrAddStream(new Stream(channelNumber, getDmsNameFromAgent(), IDEN_VER));
						stream.setName(cameraName);
						stream.setInputNumber(channelNumber);
						// retention match is the zero-padded channel number minus one
						stream.addRetentionMatchField(String.format("%02d", (channelNumber-1)));
		    			stream.addRefIdentifier(getDmsRef());
		    			streams.add(stream);
		    		}
		    		}
		    	}
		    	catch(Exception e) {
		    		log.error("Failed parsing single potential camera", e);
		    	}
	    	// Subkey order matters here: the goal reaches only the streams added by Channel
	    	// subkeys enumerated before this one.
	    	if(key.startsWith("POSSettings")) {
	    		String regKey = REG_KEY_BASE + "\\" + key;
	    		log.debug("regKey: " + regKey);
				if(Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, regKey, "POSDaysOfStorage")) {
					try {
						int retentionGoal = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, regKey, "POSDaysOfStorage");
						log.info("Retention Goal: "+ retentionGoal);
						// a single retention day goal applies to all streams
						for ( Stream s : streams){
		    				// Widens the int day count to a long.
		    				s.setRetentionDayGoal(Long.parseLong(String.valueOf(retentionGoal)));
		    			}
					}
					catch(Exception e) {
						log.error("Exception is getting retention goal", e);
					}
				}
	    	}
		    }
			
		    // The second pass runs after every channel is read, so each collected stream gets the
		    // recording paths.
		    for(String key: subKeys) {
	    	// destination types 0 and 2 hold recording locations
	    	if(key.startsWith("Destinations")) {
	    		String destinationRegKey = REG_KEY_BASE + "\\" + key;
	    		String[] dests = Advapi32Util.registryGetKeys(HKEY_LOCAL_MACHINE, destinationRegKey);
	    		
	    		Set<String> recordingPath = new HashSet<String>();
	    		for (String dest: dests) {
		    		if(dest.startsWith("Dest")) {
		    			// Points at each Dest child in turn, under the current Destinations key.
		    			destinationRegKey = REG_KEY_BASE + "\\" + key + "\\" + dest;
		    			log.info("destinationRegKey: " + destinationRegKey);
		    			if(Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, destinationRegKey, TYPE)) {
		    				long type = Advapi32Util.registryGetIntValue(HKEY_LOCAL_MACHINE, destinationRegKey, TYPE);
		    				if(type == 0 || type == 2) {
		    					if(Advapi32Util.registryValueExists(HKEY_LOCAL_MACHINE, destinationRegKey, PATH)) {
		    						log.info("recording path: " + Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, destinationRegKey, PATH));
		    						recordingPath.add(Advapi32Util.registryGetStringValue(HKEY_LOCAL_MACHINE, destinationRegKey, PATH));
		    					}
		    				}
		    			}
		    		}
		    	}
		    	// Each Destinations key replaces the paths on every stream with its own set. With
		    	// several such keys, the last one enumerated wins, and the set can be empty.
		    	for ( Stream s : streams){
		    		s.setRecorderPaths(recordingPath);
				}
	    	}
		    }
     }
     catch(Exception e) {
        log.error("Exception", e);
     }
        
    	// Returns the caller's map, changed in place.
    	return ipToDeviceMap;
	}
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		// Path-based matching is needed because the regex spans directory separators.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, fileRegex, RetentionRunType.FILENAME_AND_PATH);	
	}
	
}
