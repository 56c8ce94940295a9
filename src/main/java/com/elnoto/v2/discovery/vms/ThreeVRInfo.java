/*
 * Discovers cameras and VMS details from a local 3VR VisionPoint install on Windows and merges
 * them into a shared map of IP address to Camera. The constructor chooses which HKEY_LOCAL_MACHINE
 * key holds the database settings. getThreeVRSqlConnection reads the host, database and
 * credentials from that key, adds logins from RAConfigService, and tries each pair against MySQL.
 * getDeviceDataFromDms and getDmsConfig each open their own connection, query it and close it.
 * Retention histograms are delegated to the base class, which matches .avi file names against a
 * regex.
 */
package com.elnoto.v2.discovery.vms;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.tools.ParseTools;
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
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

// root -2147483646 is HKEY_LOCAL_MACHINE (0x80000002)
@IsInstalled(strategyClass=RegistryInstallStrategy.class, keys={
	@RegistryKey(root=-2147483646, key=ThreeVRInfo.DB_64REG_KEY),
	@RegistryKey(root=-2147483646, key=ThreeVRInfo.DB_32REG_KEY)
})
@Default
@Windows
@VMS
@ApplicationScoped
public class ThreeVRInfo extends VmsClass {
	private static Logger log = Logger.getLogger(ThreeVRInfo.class.getName());
	private static final Integer IDEN_VER = 1;
	
	// Returned by getConnectionProcessNames.
	private final String cameraProcessNames[] = {"PipelineManager.exe"};
	@Override
	public String[] getConnectionProcessNames() { return cameraProcessNames; }
	private final String serviceProcessNames[] = {"PipelineManager.exe"};
	
	@Inject private RAConfigService configService;
	
	// Passed with critServiceNames to getDmsServicesByName; the one service appears in both
	// arrays, so it is also reported as critical.
	private final String serviceNames[] = { "3vrSvc" };
	private final String critServiceNames[] = { "3vrSvc" };

	
	static final String DB_64REG_KEY="SOFTWARE\\Wow6432Node\\3VR\\DbConnection";
	static final String DB_32REG_KEY="SOFTWARE\\3VR\\DbConnection";
	private static final String DATA_SOURCE_VALNAME="Data Source";
	private static final String DATABASE_VALNAME="Database";
	private static final String DB_PASSWORD_VALNAME="Password";
	private static final String DB_USERNAME_VALNAME="User ID";
	// Set only by the constructor. If neither key has a Data Source value it stays null, so the
	// registry reads in getThreeVRSqlConnection fail and are logged, and the JDBC URL is built
	// from nulls.
	private String ACTUAL_REG_KEY=null;
	
	private static final String agentVmsName = "3VR VisionPoint";
	@Override
	protected String getAgentDmsName() {
		return agentVmsName ;
	}
	
	// Pick the registry key that holds the DB connection, trying the 32-bit location first
	public ThreeVRInfo() {
		try {
			// The value read is discarded; only whether the read throws matters, which shows that
			// the key and value exist.
			Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, DB_32REG_KEY, DATA_SOURCE_VALNAME);
			ACTUAL_REG_KEY=DB_32REG_KEY;
		} catch (Exception e) {
			;
		}
		if ( ACTUAL_REG_KEY == null ) {
			try {
				Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, DB_64REG_KEY, DATA_SOURCE_VALNAME);
				ACTUAL_REG_KEY=DB_64REG_KEY;
			} catch (Exception e) {
			}
		}
	}
	
	
	// Inner joins drop any channel that has no resolution row or no driver row; the channel id
	// becomes the stream number.
	private final String cameraQuery = "SELECT channels.channelid as camNum, "
			+ "channels.name, identifier, isActive as vmsReportsOnline, "
			+ "width, height, channeldrivers.name as manufacturerModel "
			+ "FROM channels "
			+ "INNER JOIN channelresolutioninformation on channelresolutioninformation.channelid = channels.channelid "
			+ "INNER JOIN channeldrivers on channeldrivers.channelDriverId = channels.channelDriverId;";
	
	// The LIKE pattern has no wildcard, so only rows whose status is exactly 'current' match; the
	// uri column of each row is kept.
	private final String recordingPathQuery = "Select * from devices where status like 'current'";
	private final String retentionDaysQuery = "select value from settingvalues join settingdefinitions on settingdefinitions.settingDefinitionId = settingvalues.settingDefinitionId join settings on settings.settingId = settingdefinitions.settingId where settings.name like 'MinDaysOfVideo'";
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// If no login works this is null, and the createStatement calls below throw
		// NullPointerException, which the catch blocks log.
		Connection conn=getThreeVRSqlConnection();
		
		// The same set instance is handed to every stream below.
		Set<String> recordingPaths = new HashSet<>();
		 try {
			 Statement recordingPathStmt = conn.createStatement();
			 ResultSet resultSet = recordingPathStmt.executeQuery(recordingPathQuery);
			while (resultSet.next()) {
				String recordingPath = resultSet.getString("uri");
				recordingPaths.add(recordingPath);
			}
		 } catch (Exception e) {
			log.error("", e);
		}
		 
		try {
			Statement camStmt = conn.createStatement();
			ResultSet rs_st = camStmt.executeQuery(cameraQuery);
			Statement retentionStmt = conn.createStatement();
			ResultSet retentionResult = retentionStmt.executeQuery(retentionDaysQuery);
			Long retentionInDays = null;
			// Negative values are skipped and the last non-negative row wins; with no rows,
			// retentionInDays stays null.
			while (retentionResult.next()) {
				int days = retentionResult.getInt("value");
				if (days >=0)
					retentionInDays = (long) days;
			}
			while (rs_st.next()) {
				boolean vmsReportsOnline = rs_st.getBoolean("vmsReportsOnline");
				Integer streamNumber = rs_st.getInt("camNum");
				String camName = rs_st.getString("name");
				log.info( "<<<< camName >>>> " + camName);
				String cameraUrl = rs_st.getString("identifier");
				String ipAddr = ParseTools.grabIpAddress(cameraUrl);
				ParseTools.grabPortAfterIPAddress(cameraUrl);
				String width = rs_st.getString("width");
				String height = rs_st.getString("height");
				String manufacturerModel = rs_st.getString("manufacturerModel");
				log.info( "<<<< manufacturerModel >>>> " + manufacturerModel);
				// Width 1920 and height 1080 give "1920x1080"; SQL NULL columns give "nullxnull".
				String resolution = width + "x" + height;
				
				Camera camera = null;
				InetAddress ipAddress = null;
				// If parsing fails, ipAddress stays null and the row is skipped.
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.warn("Could not get ipAddress for " + ipAddr);
				}
				if (ipAddress == null) {
					continue;
				}
				// A camera already found by other discovery is reused, and its name and
				// manufacturer are overwritten with the VMS values.
				if(ipToCameraMap.containsKey(ipAddress)) {
					camera = ipToCameraMap.get(ipAddress);
				} else {
					camera = new Camera(ipAddress);
					ipToCameraMap.put(ipAddress, camera);
				}
				camera.setName(camName);
				camera.setManufacturer(manufacturerModel);

				// The stream built from the channel id, the agent name and IDEN_VER goes to
				// getOrAddStream, and the stream it returns is the one updated.
				Stream stream = camera.getOrAddStream(new Stream(streamNumber, getDmsNameFromAgent(), IDEN_VER)) ;
				stream.addRetentionMatchField(streamNumber.toString());
				stream.setStreamNumber(streamNumber);
				stream.setRecorderPaths(recordingPaths);
				stream.setResolution(resolution);
				stream.setRetentionDayGoal(retentionInDays);
				stream.setName(camName);
				stream.setFromVms(true);
				stream.setEnabledInVms(vmsReportsOnline);
				stream.addRefIdentifier(this.getDmsRef());
			}
		} catch(SQLException ex) {
			log.debug("<<<<Exception in the SQL>>>> " + ex.getMessage());
			log.error("", ex);
		} catch(NullPointerException ex) {
			log.debug("<<<<NullPointerException>>>> " + ex.getMessage());
			log.error("", ex);
		} finally {
			// Runs on every path, including when conn is null, which closeQuietly tolerates.
			closeQuietly(conn);
		}

		return ipToCameraMap;
	}
	
	private Connection getThreeVRSqlConnection() {
		try {
			// A missing driver is only logged; getConnection then fails for each attempt.
			Class.forName("com.mysql.jdbc.Driver");
		} catch(ClassNotFoundException ex) {
			log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
			log.error("", ex);
		}
		String dbUrl = null;
		String dbName = null;
		String dbUsernameFromReg = null;
		String dbPassFromReg = null;
		try {
			dbUrl = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, ACTUAL_REG_KEY, DATA_SOURCE_VALNAME);
			dbName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, ACTUAL_REG_KEY, DATABASE_VALNAME);
			dbUsernameFromReg = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, ACTUAL_REG_KEY, DB_USERNAME_VALNAME);
			dbPassFromReg = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, ACTUAL_REG_KEY, DB_PASSWORD_VALNAME);
		} catch (Exception e) {
			log.error("", e);
		}
		
		Connection conn = null;
		String url= "jdbc:mysql://" + dbUrl + "/" + dbName;
		log.debug("URL is: " + url);
		// The sets drop duplicates, so a credential found both in the registry and in the config
		// is tried once; HashSet gives no fixed order of attempts.
		Set<String> potentialUsernames = new HashSet<>();
		Set<String> potentialPasswords = new HashSet<>();
		if (dbUsernameFromReg != null) {
			potentialUsernames.add(dbUsernameFromReg);
		}
		if (dbPassFromReg != null) {
			potentialPasswords.add(dbPassFromReg);
		}
		String loginByUser = configService.getVmsLogin();
		if (loginByUser != null) {
			potentialUsernames.add(loginByUser);
		}
		String passByUser = configService.getVmsUnencryptedPass();
		if (passByUser != null) {
			potentialPasswords.add(passByUser);
		}
		
		String vmsDbUsername = configService.getVmsDbLogin();
		if (vmsDbUsername != null) {
			potentialUsernames.add(vmsDbUsername);
		}
		String vmsDbpass = configService.getVmsDbUnencryptedPass();
		if (vmsDbpass != null) {
			potentialPasswords.add(vmsDbpass);
		}
		
		log.info("Number of usernames: " + potentialUsernames.size());
		log.info("Number of passwords: " + potentialPasswords.size());
		
		// Try every username/password combination until one connects
		for (String dbUsername : potentialUsernames) {
			for (String dbPass : potentialPasswords) {
				// Once a connection succeeds, the remaining pairs are skipped without a login
				// attempt. Two usernames and three passwords give at most six attempts, and an
				// empty set gives none.
				if (conn == null)
				try {
					conn = DriverManager.getConnection(url, dbUsername, dbPass);
					// replaceAll(".", "*") turns each character of the password into an asterisk,
					// so only its length is logged.
					log.info(String.format("3VR login successful. Username: %s - Pass: %s", dbUsername, dbPass.replaceAll(".", "*")));
				} catch (SQLException ex) {
					log.info("<<<<Exception in the SQL>>>> " + ex.getMessage() );
				}
			}
		}
		
		// An event is added on every call that fails to log in.
		if (conn == null) {
			log.error("Unable to log into 3VR database" );
			RockonTracker.addEvent(new Events("3VR Event", "2312321355", "critical", "Unable to log into 3VR database"));
		}
		
		return conn;
	}
	private void closeQuietly(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.error("", e);
			}
		}
	}
	// Sorting by applied, newest first, makes the first row the latest version; only that row is
	// read.
	private final String vmsVersionQuery = "Select * from softwareversions order by applied desc";

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		Connection conn = null;
		try {
			// If this returns null, createStatement throws below; the catch logs it, the version
			// stays unset, and the product name is still set.
			conn = getThreeVRSqlConnection();
		} catch (Exception e) {

		}
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(vmsVersionQuery);
			if (rs.next()) {
				String version = rs.getString("version");
				config.setProductVersion(version);
			}

		} catch (Exception e) {
			log.error("", e);
		} finally {
			closeQuietly(conn);
		}
		config.setProductName("3VR VisionPoint");
		return config;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	private static String videoFileType = ".avi";
	// Group 1 takes the one to three digits after "V_": "V_7_12345678_123456_1234.avi" gives "7".
	private static String fileRegex = "V_(\\d{1,3})_\\d{8}_\\d{6}_\\d{3,4}.avi";
	@Override
	public void calculateRetentionHistogramsPerCamera(
			Map<InetAddress, Camera> ipToCameraMap) {
		// FILENAME_ONLY tells the base-class run to work from file names.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, fileRegex, VmsClass.RetentionRunType.FILENAME_ONLY);
	}
}
