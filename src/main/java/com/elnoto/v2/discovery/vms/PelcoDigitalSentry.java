/*
 * Collects camera, stream, retention and version data from a Pelco Digital Sentry SQL Server
 * database on the local machine. getPelcoDSSqlConnection opens the connection, first with Windows
 * integrated login and then with the configured VMS credentials. Each public method opens its own
 * connection, checks it for null and closes it in a finally block. getDeviceDataFromDms fills
 * Stream objects per camera IP and then calls populateHistLookup. That method maps video file
 * names to streams by IP plus stream number, and calculateRetentionHistogramsPerCamera then
 * matches those names against files on disk with pelcoRegex.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.Sigar;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = { @Service(name = "DSVideoServer"), @Service(name = "DSStorageService"), @Service(name = "DSVSSUtility") })
@Windows
@Default
@VMS
@ApplicationScoped
public class PelcoDigitalSentry extends VmsClass {
	private static Logger log = Logger.getLogger(PelcoDigitalSentry.class.getName());
	private static final Integer IDEN_VER = 1;

	private static final String agentVmsName = "PelcoDigitalSentry";
	@Inject
	private RAConfigService configService;
	// All three services are reported, but only DSVideoServer is flagged as critical.
	private final String[] serviceNames =
	{ "DSVideoServer", "DSStorageService", "DSVSSUtility" };
	private final String[] critServiceNames =
	{ "DSVideoServer" };
	private final String[] cameraProcessNames =
	{ "DSVideoServer.exe" };

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	// Returns null when both login attempts fail, so every caller must check for null before use.
	// A missing jTDS driver is only logged, and DriverManager then fails in the SQL step.
	private Connection getPelcoDSSqlConnection() {
		log.debug("<<<<Load jdbc driver class>>>>");

		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
			log.error("", ex);
		}

		final Sigar sigar = new Sigar();
		final NetInfo netInfo = new NetInfo();

		try {
			netInfo.gather(sigar);
		} catch (final Exception Ex) {
			log.debug(Ex.getMessage());
		}
		sigar.close();
		Connection conn = null;
		// The URL targets the DigitalSENTRY database on the DS_MSSQLSERVER named instance of
		// localhost.
		String url = "jdbc:jtds:sqlserver://localhost//DigitalSENTRY;instance=DS_MSSQLSERVER;integratedSecurity=sspi";

		try {
			// use default login
			conn = DriverManager.getConnection(url);
		} catch (SQLException sspiEx) {
			log.debug("<<<<Exception Logging in with default SSPI>>>> " + sspiEx.getMessage());
			try {
				// fall back to the configured VMS login
				conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());

			} catch (SQLException loginEx) {
				log.debug("<<<<Exception Logging in with provided login>>>> " + loginEx.getMessage());
			}
		}
		if (conn == null) {
			log.debug("Error logging into SQL");
		} else {
			log.debug("Successfully logged into SQL server");
		}
		return conn;
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		final Connection conn = getPelcoDSSqlConnection();
		if (conn == null) {
			log.debug("getVmsCameraData Error logging into SQL");
			return ipToCameraMap;
		}
		try {
			// Check Retention settings - if they are "-1" then we will use the "retentionDaysWarning"
			String storageLocation = null;
			Statement stmt = conn.createStatement();
			// Only drives flagged ReservedForStorage are kept. Every stream below receives this
			// same set as its recorder paths.
			final ResultSet rs_drive = stmt.executeQuery("SELECT Drive, ReservedForStorage FROM StorageLocations");
			Set<String> recorderPaths = new HashSet<>();
			while (rs_drive.next()) {
				if (rs_drive.getBoolean("ReservedForStorage")) {
					recorderPaths.add(rs_drive.getString("Drive"));
				}
			}
			rs_drive.close();

			// Used as the fallback retention for cameras whose own retention is -1. Hours are
			// converted to days, and if several rows match, the last one wins. Any failure leaves
			// it null.
			Long retentionDaysWarning = null;
			try {
				final ResultSet rs_retention = stmt
						.executeQuery("Select DISTINCT (HoursToKeep/24) as DaysToKeep, Subkey, Description from RecordRule JOIN ConfigurationParameters ON RecordRule.HoursToKeep LIKE ConfigurationParameters.Value WHERE Value<>'0' AND Value <> '-1' AND Subkey='StorageWarningHours'");
				while (rs_retention.next()) {
					retentionDaysWarning = rs_retention.getLong("DaysToKeep");
				}
			} catch (Exception e) {
			}
			// Hours become days unless the value is the -1 sentinel, e.g. 720 gives 30.
			// MaxFrameRate is divided by 60, e.g. 1800 gives an FPS of 30.
			final String query = "SELECT \n" + "CASE WHEN NormalFileRetensionDays = '-1'\n" + "THEN '-1'\n" + "ELSE (NormalFileRetensionDays/24)\n" + "END AS NormalFileRetensionDays,\n" + "IPCameras.CameraID, InputNumber, IPAddress, Width, Height, MaxFrameRate/60 as FPS, MotionDetectionDoneInCamera, StreamNumber, CompressionType.Description as 'CompressionDescription', IpCameraDescription.Description as 'CamDescription', CameraAssignment.DisplayText as 'CamName', PTZCamera, Disabled FROM IPCameras " + "LEFT JOIN CompressionType ON CompressionType.CompressionTypeID = IPCameras.CompressionTypeId "
					+ "LEFT JOIN IPCameraDescription ON IPCameraDescription.ID = IPCameras.IPType "
					+ "LEFT JOIN CameraAssignment ON CameraAssignment.CameraID = IPCameras.CameraID";
			final ResultSet rs_hw = stmt.executeQuery(query);

			while (rs_hw.next()) {
				String ipAddr = null;
				String streamName = null;
				String vmsCamId = null;
				String recorderPath = null;
				Double fps = null;
				String resolution = null;
				String description = null;
				Boolean motionDetectInCam = null;
				Boolean isPtz = null;
				String compressionType = null;
				Boolean vmsEnabled = null;
				Long retentionDayGoal = null;
				Integer inputNum = null;
				Integer streamNum = null;
				recorderPath = storageLocation;
				vmsCamId = rs_hw.getString("CameraID");
				// A null IPAddress column throws on trim. That exception is caught, ipAddr stays
				// null, and the row is later skipped by the null-address check.
				try {
					ipAddr = rs_hw.getString("IPAddress").trim();
				} catch (Exception e) {
					log.error("PelcoDigitalSentry Error - IPAddress failed to trim: " + ipAddr);
				}
				resolution = rs_hw.getString("Width") + "x" + rs_hw.getString("Height");
				fps = rs_hw.getDouble("FPS");
				motionDetectInCam = rs_hw.getBoolean("MotionDetectionDoneInCamera");
				compressionType = rs_hw.getString("CompressionDescription");
				description = rs_hw.getString("CamDescription");
				streamName = rs_hw.getString("CamName");
				isPtz = rs_hw.getBoolean("PTZCamera");
				// The database stores a Disabled flag, so the enabled value is its negation.
				vmsEnabled = !rs_hw.getBoolean("Disabled"); // inverted
				inputNum = rs_hw.getInt("InputNumber");
				streamNum = rs_hw.getInt("StreamNumber");
				Long tempRetentionDayGoal = null;
				try {
					tempRetentionDayGoal = rs_hw.getLong("NormalFileRetensionDays");
					// Negative values of NormalFileRetensionDays mean use the RetentionWarning settings
					if (tempRetentionDayGoal < 0) {
						retentionDayGoal = retentionDaysWarning;
					} else {
						retentionDayGoal = tempRetentionDayGoal;
					}
				} catch (Exception e) {
				}

				// reuse the camera already mapped to this IP, if any

				Camera camera = null;
				InetAddress ipAddress = null;
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.warn("Could not get ipAddress for " + ipAddr);
				}
				if (ipAddress == null) {
					continue;
				}
				// Several rows with the same IP update one Camera, so its description ends up as
				// the last row's value.
				if(ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				} else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
				}
				camera.setDescription(description);

				// The stream is keyed on the input number. getOrAddStream's return value is what
				// gets updated, so a matching existing stream receives these fields instead of the
				// new object.
				Stream stream = new Stream(inputNum, getDmsNameFromAgent(), IDEN_VER);
				stream = camera.getOrAddStream(stream);

				stream.setInputNumber(inputNum);
				stream.setStreamNumber(streamNum);
				stream.setRecorderPaths(recorderPaths);
				stream.setIsPTZ(isPtz);
				stream.setEnabledInVms(vmsEnabled);
				stream.setIsOnboardMotionDetectionEnabled(motionDetectInCam);
				stream.setCodec(compressionType);
				stream.setResolution(resolution);
				stream.setRetentionDayGoal(retentionDayGoal);
				stream.setFps(fps);
				stream.setName(streamName);
				stream.setFromVms(true);
				{
					stream.addRefIdentifier(getDmsRef());
				}
			}
		} catch (final Exception e) {
			log.error("", e);
		} finally {
			closeConnection(conn);
		}
		populateHistLookup(ipToCameraMap);
		return ipToCameraMap;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		final DmsConfigItem config = new DmsConfigItem();

		Connection conn = getPelcoDSSqlConnection();
		if (conn == null) {
			return config;
		}
		try {
			final Statement stmt = conn.createStatement();
			final ResultSet rs_version = stmt.executeQuery("SELECT Value FROM ConfigurationParameters WHERE SubKey = 'Version' AND ParentKey = 'Database'");
			if (rs_version.next()) {
				config.setProductVersion(rs_version.getString("Value"));
			}
			rs_version.close();
			final ResultSet rs_serverName = stmt.executeQuery("SELECT ComputerName FROM Computer");
			if (rs_serverName.next()) {
				config.setServerName(rs_serverName.getString("ComputerName"));
			}
			rs_serverName.close();
			// The product name is set only when both the version and the computer name were found,
			// so a partial read leaves it unset.
			if ((config.getProductVersion() != null) && (config.getServerName() != null)) {
				config.setProductName("Pelco Digital Sentry");
			}
			stmt.close();
		} catch (final SQLException ex) {
			log.debug("<<<<Exception in the in Pelco getVMSConfig>>>> " + ex.getMessage());
			log.error("", ex);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			closeConnection(conn);
		}
		return config;
	}

	protected String videoFileType = ".XPA";
	// Group 1 captures eight uppercase hex digits before the .XPA extension, e.g. 0001A2FF.XPA
	// yields 0001A2FF.
	protected String pelcoRegex = "([0-9A-F]{8})\\.XPA";

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		NtfsHistogramJob.getVmsHistLogger().info("Running Pelco Hist");
		populateHistLookup(ipToCameraMap);
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, pelcoRegex, RetentionRunType.FILENAME_ONLY);
	}

	private void populateHistLookup(Map<InetAddress, Camera> ipToCamMap) {
		String hashLookup = null;
		// ip + streamNum to Stream
		HashMap<String, Stream> ipAndStreamToCam = new HashMap<>();

		for (Camera cam : ipToCamMap.values()) {
			if (cam.getIpAddr() == null) {
				continue;
			}
			for (Stream stream : cam.getStreams()) {
				hashLookup = generateHashLookupForStreamNumAndIP(cam.getIpAddr().getHostAddress(), stream.getStreamNumber() + "");
				ipAndStreamToCam.put(hashLookup, stream);
			}
		}
		// The LEFT JOINs keep files without a camera. Those rows have a null IP, giving a key like
		// "null__--__null" that matches no indexed stream, so they are ignored.
		final String query = "Select VideoFile.VideoFileId, CONVERT(varbinary,VideoFile.FileNumber) as HexFileName, IpCameras.IPAddress, StreamNumber from VideoFile LEFT JOIN VideoArchive2 ON VideoArchive2.VideoFileId = VideoFile.VideoFileId LEFT JOIN IPCameras ON IPCameras.CameraId = VideoArchive2.CameraId;";
		final Connection conn = getPelcoDSSqlConnection();
		if (conn == null) {
			NtfsHistogramJob.getVmsHistLogger().info("Pelco connection was null");
			return;
		}
		try {
			final Statement stmt = conn.createStatement();
			ResultSet fileNameGrabberRS = stmt.executeQuery(query);
			int count = 0;
			while (fileNameGrabberRS.next()) {
				String cameraIp = fileNameGrabberRS.getString("IPAddress");
				String streamNum = fileNameGrabberRS.getString("StreamNumber");
				String filename = fileNameGrabberRS.getString("HexFileName");
				// Values are trimmed so that padded database strings produce the same key as
				// getHostAddress output.
				if (cameraIp != null) {
					cameraIp = cameraIp.trim();
				}
				if (streamNum != null) {
					streamNum = streamNum.trim();
				}
				if (filename != null) {
					filename = filename.trim();
				}
				hashLookup = generateHashLookupForStreamNumAndIP(cameraIp, streamNum);
				Stream stream = ipAndStreamToCam.get(hashLookup);
				if (stream != null) {
					stream.addRetentionMatchField(filename);
					if (count < 20) {
						count++;
					}
				}

			}
			fileNameGrabberRS.close();
		} catch (Exception e) {
			log.error("", e);
		} finally {
			closeConnection(conn);
		}

	}

	private String generateHashLookupForStreamNumAndIP(String camIp, String streamNum) {
		// The separator joins the two parts into one map key. A null argument becomes the text
		// "null".
		return camIp + "__--__" + streamNum;
	}

	// Callers pass only non-null connections, since each one returns early when the connection is
	// null. Close failures are logged rather than thrown.
	private void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			log.error("", e);
		}
	}

}
