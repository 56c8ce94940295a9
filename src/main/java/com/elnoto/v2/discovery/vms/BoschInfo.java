/*
 * Finds cameras known to a video management system that runs as Windows services by parsing its
 * server configuration storage file, and reports its product version, services and connection
 * processes. getDeviceDataFromDms reads that file, rewrites it into marked records, and uses a
 * regex to pull out each IP and camera name; addresses that are not local become cameras in the
 * caller's map, each with a stream tagged with this class's reference. The install directory is
 * looked up from the first service's executable path and cached in a static field shared by every
 * instance.
 */
package com.elnoto.v2.discovery.vms;

import com.sun.jna.platform.win32.Win32Exception;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.GeneralUtils;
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
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * The installed check goes through ServiceInstallStrategy with the two service names listed here.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
		@Service(name = "BvmsCentralServer"),
		@Service(name = "Bosch Video Recording Manager") }
)
@Windows
@Default
@VMS
@ApplicationScoped
public class BoschInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(BoschInfo.class.getName());


	/***************************************************
	 * Static Data
	 ***************************************************/
    private static final Integer IDEN_VER = 1;

	// Index 0 is the service whose executable path gives both the install directory and the
	// product version.
	private static final String[] serviceNames = {"BvmsCentralServer", "Bosch Video Recording Manager"};
	// Passed with serviceNames to getDmsServicesByName to mark which of the listed services are
	// critical.
	private static final String[] critServiceNames = {"BvmsCentralServer", "Bosch Video Recording Manager"};
	private static final String[] cameraProcessNames = {"vsg_connector.exe", "BvmsCentralServer.exe"};
	// Static cache filled by getInstallDirectoryLocation; it stays null when the lookup fails, so
	// the next call tries again.
	private static String installationLocation = null;

	// Ends with a separator so the file name can be appended directly.
	private static final String programDataLocation = "C:\\ProgramData\\Bosch\\VMS\\ServerData\\";
	private static final String cameraNameFilename = "ConfigurationStorage.sdf";

	private static final String agentVmsName = "BoschInfo";
	
    @Override
    protected String getAgentDmsName() {
    	return agentVmsName;
    }

	// Used to resolve a service name to its executable path.
	@Inject
	private ServiceService serviceService;


	// Loads the jTDS driver by name and opens a connection to the BVMS named instance on localhost
	// with integrated security; failures are logged, not thrown, so callers get null and must
	// check it.
	private Connection getDbConnection(String dbName) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("BoschInfo" + ".getDbConnection");

		//step1 load the driver class
		logger.info("<<<<Load jdbc driver class>>>>");
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			logger.error("<<<<Exception in the ClassNotFound>>>", ex);
			log.error("", ex);
		}

		//step2 create the connection object
		Connection conn = null;
		// @formatter:off
		String url = "jdbc:jtds:sqlserver://localhost/" + dbName + ";"
				+ "instance=BVMS;"
				+ "integratedSecurity=sspi";
				// @formatter:on
		try {
			conn = DriverManager.getConnection(url);
		} catch (SQLException sqlEx) {
			logger.error("<<<<Exception Logging in with default SSPI>>>>", sqlEx);
		}
		if (conn == null)
			logger.info("Error loggerging into SQL");
		else
			logger.info("Successfully loggerged into SQL server");
		return conn;
	}


	


	// Leaves the map unchanged.
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		return;
		}


    // Stand-alone run of the same parsing over a fixed local file; matches are only logged, and no
    // map is filled.
    public static void main(String[] args) {
		Collection<InetAddress> localIPs = new ArrayList<>();
		try {
			localIPs.add(InetAddressUtils.forString(""));
		} catch (UnknownHostException e) {
			log.error("", e);
		}

		String configStr = FileSystemUtils.ReadTextFile("C:\\dev\\vms\\bosch\\ConfigurationStorage2.sdf");

		configStr = configStr.replaceAll("", "\nBEFORE_IP:::");
		configStr = configStr.replaceAll("", "BEFORE_NAME:::");
		configStr = configStr.replaceAll("", "$1:::AFTER_NAME");
		configStr = configStr.replaceAll("", "");

		Pattern p = Pattern.compile("BEFORE_IP:::(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+).*?BEFORE_NAME:::(.*):::AFTER_NAME");
		Matcher m = p.matcher(configStr);

		while ((m.find())) {
			try {
				InetAddress itemIP = InetAddressUtils.forString(m.group(1));
				if (localIPs.contains(itemIP)) {
					continue;
				}

				log.debug("IP Address: " + m.group(1) + " Camera Name: " + m.group(3));

			} catch (UnknownHostException e) {}
		}
	}

	// Adds to and returns the same map passed in; cameras already present keep their name and only
	// gain a stream.
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		log.info("Got into getVmsCameraData2");

		try {

			// Fills the cached install location; the return value is not used here.
			getInstallDirectoryLocation();
			// The host's own addresses are skipped, so the server itself is never recorded as a
			// camera.
			Collection<InetAddress> localIPs = InetAddressUtils.getHostAddresses();

			String configStr;
			if (BasicConfig.isTestSystem()) {
				log.info("Is test system");
				configStr = FileSystemUtils.ReadTextFile("C:\\dev\\vms\\bosch\\ConfigurationStorage.sdf");
			} else {
				log.info("Is regular system");
				log.info("Reading: " + programDataLocation + cameraNameFilename);
				configStr = FileSystemUtils.ReadTextFile(programDataLocation + cameraNameFilename);
			}
			// The length is logged after each rewrite so a trace shows which step changed the
			// content.
			log.info("Config file size 0: " + configStr.length());

			configStr = configStr.replaceAll("", "\nBEFORE_IP:::");
			log.info("Config file size 1: " + configStr.length());

			configStr = configStr.replaceAll("", "BEFORE_NAME:::");
			log.info("Config file size 2: " + configStr.length());

			configStr = configStr.replaceAll("", "$1:::AFTER_NAME");
			log.info("Config file size 3: " + configStr.length());

			configStr = configStr.replaceAll("", "");
			log.info("Config file size 4: " + configStr.length());

			log.info("Modified contents: " + Communication.encodeBase64(configStr));

			Pattern p = Pattern.compile("BEFORE_IP:::(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+).*?BEFORE_NAME:::(.*):::AFTER_NAME");
			Matcher m = p.matcher(configStr);

			while ((m.find())) {
				log.info("Found: " + m.group());
				InetAddress itemIP = null;
				try {
					itemIP = InetAddressUtils.forString(m.group(1));
					if (localIPs.contains(itemIP)) {
						continue;
					}

					log.info("Creating camera for IP Address: " + m.group(1) + " Camera Name: " + m.group(3));
					// create camera

					String ipAddr = m.group(1);
					String cameraName = m.group(3);

					Camera camera = null;
					InetAddress ipAddress = null;
					try {
						ipAddress = InetAddressUtils.forString(ipAddr);
					} catch (UnknownHostException e) {
						log.warn("Could not get ipAddress for " + ipAddr);
					}
					// A second parse failure only logs a warning, so the null check skips the
					// record.
					if (ipAddress == null) {
						continue;
					}
					// The name is set only on a new camera, so a name from another source is never
					// overwritten.
					if (ipToCameraMap.containsKey(ipAddress)) {
						camera = ipToCameraMap.get(ipAddress);
					} else {
						camera = new Camera(ipAddress);
						ipToCameraMap.put(ipAddress, camera);
						camera.setName(cameraName);
						camera.setIpAddr(ipAddress);
					}

					String streamName = cameraName;
					// The instance that getOrAddStream returns, not this new one, is the one
					// configured below.
					Stream stream = new Stream("BoschInfo", IDEN_VER);

					stream = camera.getOrAddStream(stream);
					stream.setName(streamName);
					stream.setFromVms(true);
					stream.addRefIdentifier(getDmsRef());
				} catch (UnknownHostException e) {
					log.error("Exception on " + m.group(1), e);
				}
			}
			String filename = programDataLocation + cameraNameFilename;
			// The raw file is logged as Base64 only up to BYTES_IN_MEBI bytes; for a larger file
			// only its name is logged.
			if (FileSystemUtils.getFileSize(filename) <= GeneralUtils.BYTES_IN_MEBI) {
				log.info(filename + ":::" + Communication.encodeBase64FromBytes(FileSystemUtils.readByteFile(filename)));
			} else {
				log.info(filename + "");
			}
		} catch (Exception e) {
			log.error("getVmsCameraData2 outer try", e);
		}

		return ipToCameraMap;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("Bosch VMS");

		String serviceExeLocation = null;
		try {
			// If the lookup throws Win32Exception, the error is logged and the config is returned
			// without a product version.
			serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);

			config.setProductVersion(FileSystemUtils.getFileVersion(serviceExeLocation));
		} catch (Win32Exception e) {
			log.error("Odd, the service exe thing didnt work");
		}

		return config;
	}

	private String getInstallDirectoryLocation() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("BoschInfo" + ".getInstallDirectoryLocation");

		// Only a non-null value counts as cached.
		if (installationLocation != null) {
			return installationLocation;
		}

		String installLocation = null;
		String serviceExeLocation = null;
		try {
			serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);
		} catch (Win32Exception e) {
			logger.error("Odd, the service exe thing didnt work");
		}
		if (serviceExeLocation != null) {
			// Drops two components from the end of the executable path to reach the base install
			// folder.
			installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 2);
			logger.info("Base Install Location From Service = " + installLocation, false);
		}

		// Adding a trailing backslash lets file names be appended to this path without a
		// separator.
		if ((installLocation != null) && !installLocation.endsWith("\\")) {
			installLocation += "\\";
		}

		installationLocation = installLocation;
		return installationLocation;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		// Reports the state of the listed services, with critServiceNames marking the critical
		// ones.
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
}
