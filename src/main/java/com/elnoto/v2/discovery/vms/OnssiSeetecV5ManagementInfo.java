/*
 * Describes an Onssi/SeeTec V5 management server installed on Windows with the VMS_CORE service.
 * After injection, init searches every drive for the recorder's va.conf.xml and stores that file's
 * path along with a base directory derived from it. getDmsConfig reads the product version from an
 * executable under that base directory. Port and server IP are parsed from the same config file on
 * each call. No camera data or retention histograms are gathered: the camera map comes back
 * unchanged and the histogram method does nothing.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
		@Service(name = "VMS_CORE")
			})
@Windows
@Default
@VMS
@ApplicationScoped
public class OnssiSeetecV5ManagementInfo extends VmsClass { 
	private static Logger log = Logger.getLogger(OnssiSeetecV5ManagementInfo.class.getName());
	
	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	// Both arrays are handed to getDmsServicesByName, so VMS_CORE is reported as a service and
	// also as a critical one.
	private final String[] serviceNames = { "VMS_CORE" };	   
	private final String[] critServiceNames = { "VMS_CORE" };	
	
	// Returned by getConnectionProcessNames as the process that holds the camera connections.
	private final String[] cameraProcessNames = { "VMS_DM.exe" };
               
	public static final String agentVmsName = "OnssiV5 Management";
	
	private final String hostNameFilename = "OnssiHostName.txt";	
	String filePath = null;
	private String localPathBase;
	private String confFilePath;
	private final String confXmlFilename = "va.conf.xml";
	private static final String videoFileType = ".bix";
	// Matches a path whose folder ends in 16 hex digits, followed by two numeric subfolders and a
	// numbered .bix file. Group 1 captures everything up to and including the hex folder.
	private static final String onssiSeetecRegex = "(.+[0-9A-Fa-f]{16})\\\\\\d+\\\\\\d+\\.bix";
	private static final Integer IDEN_VER = 1;
	// Runs once after CDI injection. It probes the SeeTec and Ocularis Recorder conf folders under
	// both Program Files roots on all drives. When several copies exist, it keeps whichever file
	// the set yields first.
	@PostConstruct
	private void init() {
		String[] prefixes = new String[] { "Program Files\\SeeTec\\conf", "Program Files (x86)\\SeeTec\\conf", "Program Files\\ONSSI\\Ocularis Recorder\\conf", "Program Files (x86)\\ONSSI\\Ocularis Recorder\\conf"};
		String[] filenames = new String[] { confXmlFilename };
		Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
		log.info("Config files found at: " + GsonUtils.getPrettyBasicGson().toJson(files));
		if(files.isEmpty()) { 
			log.error("Unable to find config files");
			// Both paths stay null when nothing is found, and later readers of confFilePath and
			// localPathBase get null.
			localPathBase = null;
			confFilePath = null;
		} else {
			String filePath = files.iterator().next().getAbsolutePath();
			// The result serves as the install root that getDmsConfig appends the Tools path to.
			localPathBase = FileSystemUtils.removeNumberOfFilepathEnd(filePath, 2);
			confFilePath = filePath;
		}
		log.info("localPathBase: " + localPathBase);
		log.info("confFilePath: " + confFilePath);
	}
		
    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

	// The config file is re-read on every call and the first ServerPort element is taken, e.g.
	// <ServerPort>8080</ServerPort> gives 8080. When no element matches, the method returns null.
	private Integer getLocalPortNumber() {
		Integer portNumber = null;
		String fileContents = FileSystemUtils.ReadTextFile(confFilePath);
		Pattern p = Pattern.compile("<ServerPort>(\\d+)<\\/ServerPort>");
		Matcher m = p.matcher(fileContents);
		if(m.find()) {
			return Integer.parseInt(m.group(1));
		}
		log.info("No match in va.conf.xml file for port");
		return portNumber;
	}

	private String getServerIP() {
		String serverIP = null;
		String fileContents = FileSystemUtils.ReadTextFile(confFilePath);
		Pattern p = Pattern.compile("<ServerIP>(\\S+)<\\/ServerIP>");
		Matcher m = p.matcher(fileContents);
		if(m.find()) {
			log.info("Server IP is: " + m.group(1));
			return m.group(1);
		}
		log.info("No match in va.conf.xml file for ServerIP");
		return serverIP;
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(	Map<InetAddress, Camera> ipToCameraMap) {
		return ipToCameraMap;
	
	}
	@Override
    public DmsConfigItem getDmsConfig() {
        // The version is read from the service manager executable's file properties. If that file
        // is absent, the version stays an empty string while the product name is still set.
        String path = localPathBase + "\\Tools\\ServiceManager\\VMS_ServiceManager.exe";
        String productVersion = "";
        if(FileSystemUtils.FileExists(path)) {
        	productVersion = FileSystemUtils.getFileProperty(path, "version");
        	log.info("VMS VERSION: " + productVersion);
        }
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("Onssi V5");
        config.setProductVersion(productVersion); 
    	return config;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
	}
}
