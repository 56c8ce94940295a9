/*
 * Discovers the cameras and recording streams configured in AXIS Camera Station on Windows,
 * reading the product's embedded Firebird database and the Windows registry.
 * getInstallDirectoryLocation finds the service executable, matches uninstall registry entries
 * against its directory and stores the matching key in the static REG_KEY. getDmsConfig later
 * reads the product version from that key, so it reports a version only after a key has been
 * found. getDeviceDataFromDms opens a connection, runs three queries in a fixed order, merges the
 * rows into the caller's IP-to-camera map, and then closes the connection and clears it.
 */
package com.elnoto.v2.discovery.vms;

import com.google.common.collect.HashMultimap;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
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
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * The CDI container creates one application-scoped instance, so the instance fields below,
 * including the database connection, are shared by every caller of that instance.
 */
@IsInstalled(
	strategyClass = ServiceInstallStrategy.class,
	services = {
		@Service(name = "AXIS Camera Station")
	}
)
@Windows
@Default
@VMS
@ApplicationScoped
public class AxisInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AxisInfo.class.getName());
	// Identifier version passed to each Stream created in getDeviceDataFromDms.
	private static final Integer IDEN_VER = 1;
	private static final String[] serviceNames = new String[] { "AXIS Camera Station" };
	private static final String[] critServiceNames = new String[] { "AXIS Camera Station" };

	private static final String VersionValName = "DisplayVersion";
	private static final String DisplayNameValName = "DisplayName";
	private static final String InstallLocationValName = "InstallLocation";
	// Static, so a key found by one call stays visible to later calls and to getDmsConfig. It
	// stays null until an uninstall entry matches, and getInstallDirectoryLocation never resets
	// it.
	private static String REG_KEY = null;

	// Set once in init from getDatabaseFileLocation.
	private String configFileLocation;
	// Open only during getDeviceDataFromDms. It stays null when openDatabaseConnection fails, and
	// the caller uses that as its failure signal.
	private Connection configDbConnection = null;
	private static String[] cameraProcessNames = new String[]{"AcsService.exe"};

	@Override
	protected String getAgentDmsName() {
		return AxisInfo.agentVmsName;
	}
	
	// Builds the database path under the system drive's ProgramData folder, or a fixed path on
	// test systems. It needs the injected raConfig, so it can run only after injection, as in
	// init.
	private String getDatabaseFileLocation() {
		String configLocation = raConfig.getSystemDriveLetter() + "\\ProgramData\\Axis Communications\\AXIS Camera Station Server\\ACS.FDB";
		if (BasicConfig.isTestSystem()) {
			configLocation = "C:\\RACATESTSYSTEM\\ACS.FDB";
		}
		return configLocation;
	}

	// Result precedence is the test path, then the service executable's directory, then the
	// registry InstallLocation; the method returns null when none is available. While the service
	// path is known, an uninstall entry counts only when its InstallLocation equals the
	// executable's trimmed directory plus a trailing backslash. When several entries match, the
	// last one in map iteration order is kept.
	public String getInstallDirectoryLocation() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("AxisInfo.getInstallDirectoryLocation");
		String installLocation = null;
		String serviceExeLocation = null;
		try {
			// On Win32Exception the executable location stays null, which also skips the registry
			// scan below.
			serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);
		} catch (Win32Exception e) {
			logger.error("Odd, the service exe thing didnt work");
		}

		if (serviceExeLocation != null) {
			Map<String, String> programsInRegistry = RegistryUtils.getInstalledProgramNames();
			for (Map.Entry<String, String> entry : programsInRegistry.entrySet()) {
				String progName = entry.getValue();
				String regKey = entry.getKey();

				// Match the program name, optionally followed by a version number
				Pattern p = Pattern.compile("AXIS Camera Station(?:[ \\d\\.]+)?$", Pattern.CASE_INSENSITIVE);
				// find() is unanchored at the start and the pattern ends at $. "AXIS Camera
				// Station 5.1" and "AXIS Camera Station" match, but "AXIS Camera Station Client"
				// does not.
				Matcher m = p.matcher(progName);
				if (m.find()) {
					// registryGetStringValue throws Win32Exception when the value is absent, so
					// each value is read only if it exists.
					String installDate = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, regKey, "InstallDate")
							? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, regKey, "InstallDate") : null;
					String installLocationReg = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, regKey, InstallLocationValName)
							? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, regKey, InstallLocationValName) : null;

					// Found name in registry that matches, so check the directory (because it matches a name in the uninstall)
					logger.info("AXIS Entry: '" + progName + "' at " + regKey + " - Install Date - " + installDate, false);
					// The trailing backslash is added so the value can match an InstallLocation
					// stored with one.
					String modifiedExePath = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);
					if (!modifiedExePath.endsWith("\\")) modifiedExePath += "\\";
					// A missing InstallLocation is null and never equal, so entries without it
					// never set REG_KEY.
					if (modifiedExePath.equals(installLocationReg)) {
						REG_KEY = regKey;
					}
				}
			}
		}

		// Now get the install location
		logger.info("RegKey is: " + REG_KEY, false);
		logger.info("RegKey exists: " + Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_KEY), false);
		if (BasicConfig.isTestSystem()) {
			installLocation = "C:\\RACATESTSYSTEM\\fbembedFiles";
		} else if (serviceExeLocation != null) {
			installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);
			logger.info("Base Install Location From Service = " + installLocation, false);
		} else if (REG_KEY != null) {
			logger.info("Using the Registry key :)", false);
			installLocation = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY, InstallLocationValName);
		}
		return installLocation;
	}
	
	// Catches every exception and only logs it, leaving configDbConnection null, which
	// getDeviceDataFromDms checks before querying.
	private void openDatabaseConnection() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("AxisInfo.openDatabaseConnection");
		
		try {
			logger.info("ACS.FDB file exists: " + FileSystemUtils.FileExists(getDatabaseFileLocation()));
			logger.info("ACS.FDB file size: " + (new File(getDatabaseFileLocation())).length() + " bytes");
			
			// Loading the driver class registers it with DriverManager before getConnection runs.
			Class.forName("org.firebirdsql.jdbc.FBDriver").newInstance();
			
			// The embedded URL opens the database file directly rather than through a server.
			String jdbcString = "jdbc:firebirdsql:embedded:" + getDatabaseFileLocation();
			Properties props = new Properties();
			props.setProperty("user", "SYSDBA");
			props.setProperty("password", "masterkey");
			props.setProperty("encoding", "UNICODE_FSS");
			props.setProperty("ServerType", "1");
			props.setProperty("loggerinTimeout", "3");
			props.setProperty("socketTimeout", "3");
			
			logger.info("Before getConnection");
			configDbConnection = DriverManager.getConnection(jdbcString, props);
			logger.info("JDBC Url: " + configDbConnection.getMetaData().getURL());
			
			logger.info("After getConnection");
		}  catch (Exception e) {
			logger.error("DB Connection exceptioned", e);
		}
	}

	
	// Returns one row per camera and recording rule. The subquery pairs each rule with its camera
	// through Actions and MediaStreamConf, and its inner join on Recording_RecordedMediaConfig
	// leaves out cameras that have no such row. The left join on IOPorts selects no columns, and
	// distinct collapses the duplicate rows it can produce.
	private static final String queryCameraInfo = 
			  "select distinct "
			+ "    Cameras.Camera_ID as cameraID, "
			+ "    Cameras.name, "
			+ "    Cameras.IsEnabled as cameraEnabled, "
			+ "    Devices.model, "
			+ "    Devices.Address as ipAddress, "
			+ "    Recording_CameraConf.KeepTime as retentionTime, "
			+ "    q.streamNumber, "
			+ "    q.ruleName, "
			+ "    Rules.IsEnabled as streamEnabled, "
			+ "    MediaStreamConf.VideoFormat as videoFormat, "
			+ "    MediaStreamConf.VideoResolution as resolution, "
			+ "    MediaStreamConf.TargetFramerate as framerate "
			+ "from Actions "
			+ "join (select distinct "
			+ "        Rules.Name as ruleName, "
			+ "        Rules.Rule_ID as streamNumber, "
			+ "        Cameras.Camera_ID as cameraID, "
			+ "        MAX(Recording_RecordedMediaConfig.LastSaved) as configTimestamp "
			+ "    from Cameras "
			+ "    join MediaStreamConf on MediaStreamConf.Camera = Cameras.Camera_ID "
			+ "    join Actions on Actions.MediaStreamConfiguration = MediaStreamConf.MediaStreamConf_ID "
			+ "    join Rules on Rules.Rule_ID = Actions.Rule_ID "
			+ "    join Recording_RecordedMediaConfig on Recording_RecordedMediaConfig.Camera = Cameras.Camera_ID "
			+ "    group by ruleName, streamNumber, cameraID) as q "
			+ "    on q.streamNumber = Actions.Rule_ID "
			+ "join MediaStreamConf on MediaStreamConf.MediaStreamConf_ID = Actions.MediaStreamConfiguration "
			+ "join Rules on Rules.Rule_ID = q.streamNumber "
			+ "join Cameras on Cameras.Camera_ID = q.cameraID "
			+ "join Devices on Devices.Device_ID = Cameras.Device "
			+ "join Recording_CameraConf on Recording_CameraConf.Camera = Cameras.Camera_ID "
			+ "left outer join IOPorts on IOPorts.Device_ID = Cameras.Device ";

	
	// Concatenates RootPath and RecorderDirectory into one recorder directory per row. A camera
	// can have several, and they are collected into a multimap.
	private static final String queryCameraRecordingPaths = 
			  "select distinct "
			+ "    Recording_File.Camera as cameraID, "
			+ "    Recording_DiskConfiguration.RootPath || Recording_DiskConfiguration.RecorderDirectory as recordingPath "
			+ "from Recording_File "
			+ "join Recording_DiskConfiguration on Recording_DiskConfiguration.Recording_DiskConfiguration_ID = Recording_File.Disk";
	
	
	// The recording sequences hold the rule name of each recorded file
	private static final String queryRetentionFieldInfo = 
			  "select "
			+ "   Recording_File.Recording_File_ID as fileID, "
			+ "   Recording_File.BasePath || '" + File.separator + "' || Recording_File.SubPath as filePathWithoutExt, "
			+ "   Recording_File.Camera cameraID, "
			+ "   Recording_Sequence.RuleName as ruleName "
			+ "from Recording_File "
			+ "join File_Seq on File_Seq.File_ID = Recording_File.Recording_File_ID "
			+ "join Recording_Sequence on Recording_Sequence.Recording_Sequence_ID = File_Seq.Seq_ID";

	
	// Returned by getAgentDmsName.
	private static final String agentVmsName = "AxisInfo";
	
	// Appended to each recorded file path from the database and passed to the retention histogram
	// as the file type.
	protected String videoFileType = ".acsm";
	// A single capture group holding the whole path.
	protected String retentionRegex = "(.+)";
	
	@Override
	public void calculateRetentionHistogramsPerCamera(final Map<InetAddress, Camera> ipToCameraMap) {
		// Delegates to the base class, matching on the entire path including the drive letter.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, retentionRegex, RetentionRunType.ENTIRE_PATH_PLUS_DRIVE_LETTER);
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(final Map<InetAddress, Camera> ipToCameraMap ) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("AxisInfo.getVmsCameraData2");
		logger.info("Got into getVmsCameraData2");

		openDatabaseConnection();
		if (configDbConnection == null) {
			logger.debug("getVmsCameraData Error loggerging into DB");
			return ipToCameraMap;
		}
		logger.info("After openDatabaseConnection");

		try {
			// Multimaps of camera ID to recorder paths and rule name to recorded file paths; being
			// sets, they store duplicate pairs once.
			HashMultimap<Integer, String> cameraRecordingPaths = HashMultimap.create();
			HashMultimap<String, String> streamRecordingFields = HashMultimap.create();

			// One Statement serves all three queries. Under JDBC, executing the next query closes
			// the previous ResultSet, so each result is read fully before the next query runs.
			Statement camStmt = configDbConnection.createStatement();
			logger.info("After createStatement");
			// A failure here is only logged and the other queries still run; streams then get
			// empty retention match lists.
			try {
				ResultSet recordingFileResults = camStmt.executeQuery(queryRetentionFieldInfo);
				logger.info("After queryRetentionFieldInfo");
				while (recordingFileResults.next()) {
					String ruleName = recordingFileResults.getString("ruleName");
					String recordingSubPath = recordingFileResults.getString("filePathWithoutExt");
					// For example, "D:\rec\cam1\file" becomes "D:\rec\cam1\file.acsm". A null path
					// is stored as null.
					if (recordingSubPath != null) {
						recordingSubPath += videoFileType;
					}
					streamRecordingFields.put(ruleName, recordingSubPath);
				}
			} catch (SQLException e) {
				log.error("", e);
			}

			ResultSet recordingPathResults = camStmt.executeQuery(queryCameraRecordingPaths);
			logger.info("After queryCameraRecordingPaths");
			while (recordingPathResults.next()) {
				// getInt returns 0 when cameraID is SQL NULL.
				Integer cameraID = recordingPathResults.getInt("cameraID");
				String recordingPath = recordingPathResults.getString("recordingPath");
				cameraRecordingPaths.put(cameraID, recordingPath);
			}

			ResultSet cameraResults = camStmt.executeQuery(queryCameraInfo);
			logger.info("After queryCameraInfo");
			while (cameraResults.next()) { // Each line here is a set of info for a different stream
				logger.info("Got camera query row " + cameraResults.getString("ruleName"));
				
				String cameraName, ipAddr, ruleName;
				Integer cameraID, streamNumber;
				try {
					// These fields are required: if any read throws, the row is skipped.
					cameraID = cameraResults.getInt("cameraID");
					cameraName = cameraResults.getString("name");
					logger.info("From VMS got camera name: " + cameraName);
					ipAddr = cameraResults.getString("ipAddress");
					streamNumber = cameraResults.getInt("streamNumber");
					logger.info("Processing stream number " + streamNumber);
					ruleName = cameraResults.getString("ruleName");
					logger.info("Rule name " + ruleName);
				} catch (Exception e) {
					// Missing required field, means no camera data returned
					logger.error("Missing required field", e);
					continue;
				}
				
				String resolution = null;
				Boolean cameraIsEnabled = false;
				Boolean streamIsEnabled = false;
				Long retentionTime = null;
				Double fps = null;

				// Set remaining fields if exist
				
				try {
					// A value above zero counts as enabled.
					cameraIsEnabled = (cameraResults.getInt("cameraEnabled") > 0);
					streamIsEnabled = (cameraResults.getInt("streamEnabled") > 0);
					retentionTime = cameraResults.getLong("retentionTime");
					// For example, 7 days is 6,048,000,000,000 ticks; divided by 10000 that is
					// 604,800,000 ms, and divided by 86,400,000 that is 7. Integer division drops
					// partial days, and NULL reads as 0.
					retentionTime = retentionTime / 10000L; // 100ns ticks to milliseconds
					retentionTime = retentionTime / 1000L / 60L / 60L / 24L; // milliseconds to days
					resolution = cameraResults.getString("resolution");
					fps = cameraResults.getDouble("framerate");
					
				} catch (SQLException e) {
					// Values read so far are kept, the rest stay at their defaults
				}
				
				// For example, "1920X1080" is stored as "1920x1080".
				if (resolution != null) resolution = resolution.toLowerCase();

				Camera camera = null;
				InetAddress ipAddress;
				try {
					// A row whose address cannot be parsed is skipped.
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.error("Could not get address for " + ipAddr);
					continue;
				}

				// An existing camera keeps its name and address; only newly added cameras take the
				// VMS name.
				if (ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				} else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
					camera.setName(cameraName);
					camera.setIpAddr(ipAddress);
				}
				
				// A rule name that is the literal text "null" is treated the same as a missing
				// one.
				if (streamNumber != null && ruleName != null && !ruleName.equals("null")) {
					logger.info("In stream code block for " + ruleName);
					// The camera was already added to the map above, even when this row yields no
					// stream.
					if (ruleName.contains("ManualRecording")
							|| ruleName.contains("ExternalRecording")) {
						// manual and external recordings are skipped
					} else {
						// The stream is named after the camera
						String streamName = cameraName;
						
						// Streams are keyed by the rule ID as text, so repeated rows for the same
						// rule update one stream.
						Stream stream = camera.getOrAddStream(new Stream(IDEN_VER, streamNumber + ""));
						stream.setVmsName(getDmsNameFromAgent());
						stream.setStreamNumber(streamNumber);
						// The file list is looked up by rule name alone, taken from the first
						// query.
						stream.addRetentionMatchFields(getClassName(), streamRecordingFields.get(ruleName));
						stream.setRecorderPaths(cameraRecordingPaths.get(cameraID));
						Boolean enabled = stream.enabledInVms();
						if (enabled == null) enabled = false;
						// Enabled is an OR with the earlier value. If the camera is enabled but
						// the rule is not, the result is false unless the stream was already
						// enabled.
						enabled = enabled || (cameraIsEnabled && streamIsEnabled);
						stream.setEnabledInVms(enabled);
						stream.setResolution(resolution);
						stream.setRetentionDayGoal(retentionTime);
						stream.setFps(fps);
						stream.setName(streamName);
						stream.setFromVms(true);
						stream.addRefIdentifier(getDmsRef());

						logger.info("Adding: " + stream + " - " + streamName);
					}
				}
			}
		} catch (SQLException e) {
			logger.error("A query failed", e);
		} finally {
			// Runs after any SQLException too; the field is cleared even when close fails, so the
			// next call opens a fresh connection.
			try {
				configDbConnection.close();
			} catch (SQLException e) {
				logger.error("Closing the connection failed", e);
			}
			configDbConnection = null;
		}
		return ipToCameraMap;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("AXIS Camera Station");

		if (REG_KEY != null) {
			try {
				String ver = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY, "Displayversion");
				config.setProductVersion(ver);
			} catch (Exception e) {
				log.error("exception getting version", e);
			}
		}
		return config;
	}

	@Override
	public String[] getConnectionProcessNames() {
		// The same static array is returned on every call.
		return cameraProcessNames;
	}
	
	
	@PostConstruct
	private void init() {
		configFileLocation = getDatabaseFileLocation();
	}

	// Used by getDatabaseFileLocation and getInstallDirectoryLocation.
	@Inject private RAConfigService raConfig;
	@Inject private ServiceService serviceService;

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
}
