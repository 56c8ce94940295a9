/*
 * Reads camera records for an installed video management system from its SQLite database and
 * merges them into a shared map of cameras keyed by IP address. A static initializer runs once per
 * class load to pick the uninstall registry key and derive the database path. The constructor logs
 * that path, and getDeviceDataFromDms opens it on each call. getDmsConfig reads the product
 * version from the same key. Services and connections come from fixed process-name arrays, and
 * retention histograms always throw UnsupportedOperationException.
 */
package com.elnoto.v2.discovery.vms;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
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
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

// root -2147483646 is HKEY_LOCAL_MACHINE
@IsInstalled(strategyClass= RegistryInstallStrategy.class, keys={
	@RegistryKey(root = -2147483646, key = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{09C3E469-6864-4E45-BCD8-31C711CE3285}"),
	@RegistryKey(root = -2147483646, key = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{09C3E469-6864-4E45-BCD8-31C711CE3285}")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class UnityInfo extends VmsClass {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(UnityInfo.class.getName());


	private final String[] serviceProcNames = {
			"Storage Service.exe"
	};

	private final String[] critServiceNames = {
			"Storage Service.exe"
	};

	private final String[] cameraProcessNames = {
			"Storage Service.exe"
	};

	// Set once at class load to the first uninstall key found, checking REG_KEY_64 before
	// REG_KEY_32; it stays null on a test system or when neither key exists.
	private static String detected_reg_key = null;
	static final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{09C3E469-6864-4E45-BCD8-31C711CE3285}";
	static final String REG_KEY_32 = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{09C3E469-6864-4E45-BCD8-31C711CE3285}";

	private final String DISPLAY_VERSION_VALNAME = "DisplayVersion";
	private static final String INSTALL_LOCATION_VALNAME = "InstallLocation";

	private static final String DB_FILENAME = "StorageSvr.db";

	// Holds a fixed test path, or the key's InstallLocation plus the separator and DB_FILENAME; it
	// is null if no key was found or the registry read threw.
	private static File db_location = null;
	static {
		if (BasicConfig.isTestSystem()) {
			db_location = new File("C:\\RACATESTSYSTEM\\StorageSvr.db");
		} else {
			if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64)) {
				detected_reg_key = REG_KEY_64;
			} else if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32)) {
				detected_reg_key = REG_KEY_32;
			}
			if (detected_reg_key != null) {
				try {
					db_location = new File(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, detected_reg_key, INSTALL_LOCATION_VALNAME)
							+ FileSystemUtils.getFS() + DB_FILENAME);
				} catch (Exception ex) {
					log.error("exception in unity static constructor", ex);
				}
			}
		}
	}

	private static final String agentVmsName = "Unity VMS";

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	// Only logs the load-time results; a null location here later makes getDeviceDataFromDms
	// return the map untouched.
	public UnityInfo() {
		log.info("detected reg key: " + detected_reg_key, false);
		if (db_location == null) {
			log.info("Unity DB Location = null", false);
		} else {
			log.info("dblocation: " + db_location.getAbsolutePath(), false);
		}
	}

	// The column aliases must match the names read in getDeviceDataFromDms.
	String cameraQuery = "SELECT CameraView.CameraName, CameraView.DevChanId as 'CameraNumber', DevIp as 'IPAddr', DeviceInfo.DevEnable as 'Enabled', DeviceInfo.Port FROM CameraView " + 
			"JOIN DeviceInfo ON DeviceInfo.deviceID = CameraView.devChanID";

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// A new connection is opened per call and closed in finally; null (no path, driver or
		// file) means nothing is added.
		Connection dbConnection = openDbIfNeeded(db_location);
		if (dbConnection == null) return ipToCameraMap;
		PreparedStatement queryOutCameras = null;
		try {
			queryOutCameras = dbConnection.prepareStatement(cameraQuery);
			ResultSet res = queryOutCameras.executeQuery();
			while (res.next()) {
				String cameraName = res.getString("CameraName");
				// getInt and getBoolean give 0 and false for SQL NULL, so a missing number yields
				// stream "0" and a missing flag yields a disabled stream.
				Integer cameraNumber = res.getInt("CameraNumber");
				String ipAddr = res.getString("IPAddr");
				Boolean enabled = res.getBoolean("Enabled");
				Integer port = res.getInt("Port");
				Camera camera = null;
				InetAddress ipAddress = null;
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);	
				} catch (UnknownHostException e) {
					// normal
					log.warn("Could not get ipAddress for " + ipAddr);
				}
				// An unparseable address skips the row instead of ending the scan.
				if (ipAddress == null) continue;
				// Existing entries are updated in place, keeping data that other sources already
				// set for that address.
				if (ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				} else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
				}
				camera.setName(cameraName);
				camera.setNumber(cameraNumber);
				camera.addConfiguredPort(port);
				// The stream id is the camera number as text, e.g. 3 gives "3".
				Stream stream = camera.getOrAddStream(new Stream(cameraNumber+""));
				stream.setEnabledInVms(enabled);
				stream.addRefIdentifier(this.getDmsRef());
			}
		} catch (SQLException ex) {
			log.error("SqlException in unity", ex);
			log.error("", ex);
		}
		finally {
			// If prepareStatement threw, queryOutCameras is null; that exception is swallowed so
			// the connection is still closed.
			try {
				queryOutCameras.close();
			} catch (Exception e) {}
			try {
				dbConnection.close();
			} catch (Exception e) {}
		}
		return ipToCameraMap;
	}

	private Connection openDbIfNeeded(File dbFile) {
		try {
			// Registers the SQLite JDBC driver for the jdbc:sqlite URL; a load failure is ignored
			// here and shows up as a logged getConnection error instead.
			Class.forName("org.sqlite.JDBC");
		} catch (Throwable e) {}
		Connection connection = null;
		try {
			// A null dbFile throws here, is logged, and null is returned.
			connection = DriverManager.getConnection("jdbc:sqlite:"+dbFile.getCanonicalPath());
		} catch (Exception ex) {
			log.error("", ex);
		}
		return connection;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem configItem = new DmsConfigItem();
		try {
			// With no key found at load this read throws; the error is logged, the version stays
			// unset and the product name is still filled in.
			configItem.setProductVersion(Advapi32Util.registryGetStringValue(
					WinReg.HKEY_LOCAL_MACHINE, detected_reg_key, DISPLAY_VERSION_VALNAME));
		} catch (Exception ex) {
			log.error("Error in getDmsConfig", ex);
		}
		configItem.setProductName("Unity");
		return configItem;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsProcessesAsServices(serviceProcNames, critServiceNames);
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		throw new UnsupportedOperationException();

	}
}
