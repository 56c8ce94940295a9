/*
 * Collects access-control controllers and their readers from a SQL Server database and merges them
 * into the caller's device map. It also reports the installed product version from the
 * executable's file properties and names the services and process to watch. getDeviceDataFromDms
 * first asks getSqlConnection for a jTDS connection, which tries several credential sets in turn.
 * If none works, it falls back to a shared-memory client for the named instance. That client is
 * kept in a static field shared by all instances, so once set it is queried on every later call
 * too.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.cysalio.utils.SharedMemSql;
import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.ACSensor;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * KeriACInfo - Interface for Keri access control client software
 */
@IsInstalled(strategyClass=com.elnoto.platform.application.installed.service.ServiceInstallStrategy.class, services = {
		@Service(name="EclipseGLS"),
		@Service(name="EclipseGatewaySCP"),
		@Service(name="EclipseGatewayPXL"),
		@Service(name="EclipseGatewayNXT"),
		@Service(name="EclipseGateway"),
		@Service(name="DoorsNXTProxy"),
	})
@ACMS
@Windows
@Default
@Dependent
public class KeriACInfo extends AcmsClass {
	// Services needed - EclipseGLS EclipseGatewaySCP EclipseGatewayPXL EclipseGatewayNXT EclipseGateway DoorsNXTProxy
	private static final String[] serviceNames = {"EclipseGLS","EclipseGatewaySCP","EclipseGatewayPXL","EclipseGatewayNXT","EclipseGateway","DoorsNXTProxy"};
	// This name is checked as critical although it is not among serviceNames; both arrays go to
	// the base class's getDmsServicesByName.
	private static final String[] critServiceNames = {"EclipseServer"};
	private static final String[] accessControlProcessNames = {"EclipseServer.exe"};
	// Each row is one reader joined through its panel to its controller, so a controller appears
	// once per reader. The JDBC path strips SharedMemSql.DBNAME from this text before preparing
	// it, while the shared-memory path passes it unchanged together with databaseName. ChannelID,
	// isOnline and ManufacturerModel are selected but not read here.
	private static final String QUERY = "SELECT [DBNAME]reader.readerID as reader_id, [DBNAME]SPM.IP_Address as controller_ipAddress, [DBNAME]SPM.ChannelID, [DBNAME]SPM.Enabled as isOnline, [DBNAME]SPM.Description as controller_desc, [DBNAME]Reader.Description as reader_desc, [DBNAME]Reader.ManufacturerModel from [DBNAME]SPM join [DBNAME]Panel on [DBNAME]Panel.SPMID = [DBNAME]SPM.SPMID join [DBNAME]Reader on [DBNAME]Reader.PanelID = [DBNAME]Panel.PanelID;";
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(KeriACInfo.class.getName());
	// Set by getDmsConfig from the found executable's path, or null when nothing is found.
	private String localPathBase = null;
	private String acmsFileName = "EclipseServer.exe";
	private static String IP_ADD = "controller_ipAddress";
	private static String DESCRP = "controller_desc";
	private static String HWDESCRP = "reader_desc";
	private static String READER_ID = "reader_id";
	// Assigned only when the JDBC connection fails and never cleared, so it persists across calls
	// and instances.
	private static SharedMemSql sharedMemConnection = null;

	private static final String instanceName = "eclipse";
	private static final String databaseName = "dhs_main";
	private static final String agentDmsName = "KeriAC";
	
	// Supplies the database host, port and both credential pairs used by getSqlConnection.
	@Inject private RAConfigService configService;
	
	@Override
	protected String getAgentDmsName() {
		return agentDmsName;
	}

	@Override
	public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(
			Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
		// A null connection means every JDBC login attempt failed. If the shared-memory client
		// cannot connect either, the map is returned untouched.
		Connection conn = getSqlConnection();
		if (conn == null) {
			log.error("getVmsCameraData Error logging into SQL");
			try {
				sharedMemConnection = getSharedMemConnection(instanceName);
			} catch (SharedMemSql.CantConnectToSqlServer e) {
				log.error("Error connecting through ShareMemSql",e);
				return ipToDeviceMap;
			}
		} else {
			log.info("CONNECTION WAS MADE!!!");
		}
		PreparedStatement st = null;
		ResultSet rs = null;
		
		if (conn != null) {
			try {
				// The connection URL already names dhs_main, so the placeholder tokens are removed
				// rather than replaced with a database prefix.
				st = conn.prepareStatement(QUERY.replace(SharedMemSql.DBNAME, ""));
				rs = st.executeQuery();
				while (rs.next()) {
					String ipAddr = rs.getString(IP_ADD);
					String controllerName = rs.getString(DESCRP);
					String readerName = rs.getString(HWDESCRP);
					String readerID = rs.getString(READER_ID);
					log.info("Reader_Id: " + readerID);
					AccessControlDevice acDev = null;
				
					InetAddress ipAddress = null;
					try {
						ipAddress = InetAddressUtils.forString(ipAddr);
					} catch (UnknownHostException e) {
						log.warn("Could not get ipAddress for " + ipAddr);
					}
					// Devices are keyed by controller address, so several reader rows for one
					// controller land on the same device, and its name is overwritten by each row.
					// Example: rows for readers 1 and 2 on one address give a single device
					// carrying both sensors.
					if(ipToDeviceMap.containsKey(ipAddress)) {
						acDev = ipToDeviceMap.get(ipAddress);
					} else {
						acDev = new AccessControlDevice(ipAddress);
						ipToDeviceMap.put(ipAddress, acDev);
					}
					acDev.setName(controllerName);
					// The sensor returned by getOrAddACSensor is the one named and tagged with
					// this source's reference.
					ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID));
					reader.setName(readerName);
					reader.addRefIdentifier(getDmsRef());
				}
			} catch (Exception e) {
				log.error("Error in Keri AC", e);
			} finally {
				// Each close has its own try, so a null or failing resource does not stop the
				// others from closing. The connection is closed here, so every call opens a fresh
				// one.
				try {
					rs.close();
				} catch (Exception e) {
				}
				try {
					st.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		// This runs after the JDBC block, not instead of it. Once a shared-memory client exists,
		// its rows are merged into the same map, and a row repeating a JDBC row lands on the same
		// device key.
		if(sharedMemConnection != null) {
			try {
				// Each row comes back as a map from column alias to value, read with the same keys
				// as the JDBC path.
				List<HashMap<String, String>> resultList = sharedMemConnection.runQuery(QUERY,databaseName);

				for (HashMap<String, String> mResult : resultList) {
					log.debug("Result List --- > "+mResult);
					String ipAddr = mResult.get(IP_ADD);
					String controllerName = mResult.get(DESCRP);
					String readerName = mResult.get(HWDESCRP);
					String readerID = mResult.get(READER_ID);
					log.info("Reader_Id: " + readerID);
					AccessControlDevice acDev = null;
					InetAddress ipAddress = null;
					try {
						ipAddress = InetAddressUtils.forString(ipAddr);
					} catch (UnknownHostException e) {
						log.warn("Could not get ipAddress for " + ipAddr);
					}
					if(ipToDeviceMap.containsKey(ipAddress)) {
						acDev = ipToDeviceMap.get(ipAddress);
					} else {
						acDev = new AccessControlDevice(ipAddress);
						ipToDeviceMap.put(ipAddress, acDev);
					}
					acDev.setName(controllerName);
					ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID));
					reader.setName(readerName);
					reader.addRefIdentifier(getDmsRef());
				}
			} catch (Exception e) {
				log.error("Exception in running Query for shared Mem Connection ",e);
			}

		}
		return ipToDeviceMap;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	@Override
	public String[] getConnectionProcessNames() {
		return accessControlProcessNames;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		
		String[] prefixes = new String[] {
				"Program Files\\Keri\\DoorsNET",
				 "Program Files (x86)\\Keri\\DoorsNET",
				 "Keri\\DoorsNET" };
		
		String[] filenames = new String[] {acmsFileName};
		
		// Searches the listed install folders on every drive. When several files match, the first
		// in the set's iteration order is used.
		Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
		String exePath = null;
		if (files.isEmpty()) {
			log.error("Unable to find config files");
			localPathBase = null;
		} else {
			String filePath = files.iterator().next().getAbsolutePath();
	
			// The found path and a count of 2 go to removeNumberOfFilepathEnd, and its result
			// becomes localPathBase.
			localPathBase = FileSystemUtils.removeNumberOfFilepathEnd(filePath, 2);
			exePath = filePath;
		}
		log.debug("localPathBase: " + localPathBase);
		log.debug("confFilePath: " + exePath);
		
		// This runs even when no file was found, leaving exePath null; whatever getFileProperty
		// returns becomes the reported version.
		String productVersion = FileSystemUtils.getFileProperty(exePath, "Version");
		log.info("Product version: " + productVersion);
		config.setProductVersion(productVersion);
		config.setProductName("Keri Access Control");
		
		return config;
	}
	
	
	// Loads the jTDS driver by name so DriverManager can resolve the jdbc:jtds URL. A load failure
	// is only logged, the later getConnection attempts then throw and are caught, and null is
	// returned.
	private Connection getSqlConnection() {
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			log.error("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
			log.error("",ex);
		}
		Connection conn = null;
		String vmsDbIpAddress = "";
		String vmsDbPort = "";
		String instanceNameDb = "";
		try {
			vmsDbIpAddress = configService.getVmsDbIpAddress();
			vmsDbPort = configService.getVmsDbPort();
		}catch(Exception e) {
			log.error("<<<<Error in getting the VMS DB IpAddress and Port>>>>", e);
		}
		// Missing or empty settings fall back to localhost and port 1433. An exception from the
		// config service leaves the empty strings, which take these same fallbacks.
		if(vmsDbIpAddress == null || vmsDbIpAddress.equals(""))
			vmsDbIpAddress = "localhost";
		if(vmsDbPort == null || vmsDbPort.equals(""))
			vmsDbPort = "1433";
		String url = "jdbc:jtds:sqlserver://"+vmsDbIpAddress+":"+vmsDbPort+"/"
				+ databaseName + ";instance=eclipse;integratedSecurity=false;SSL=request";
		// An address of the form "host\instance" names the SQL Server instance explicitly
		if (vmsDbIpAddress.contains("\\")) {
			// The greedy first group takes everything up to the last backslash. For example,
			// srv\inst yields host srv and instance inst, which replaces the fixed eclipse
			// instance in the URL. The log line below still shows the unsplit value.
			Pattern pattern = Pattern.compile("(.*\\\\)(.*)");
			Matcher matcher = pattern.matcher(vmsDbIpAddress);
			if (matcher.find()) {
				String newVmsDbIpAddress = matcher.group(1).replaceAll("\\\\", "");
				instanceNameDb = matcher.group(2);
				url = "jdbc:jtds:sqlserver://"+newVmsDbIpAddress+":"+vmsDbPort+"/"
						+ databaseName + ";instance="+instanceNameDb+";integratedSecurity=false;SSL=request";
			}
		}

		log.info("vmsDbIpAddress : "+vmsDbIpAddress+" vmsDbPort : "+vmsDbPort);

		log.info("Connection Url for KeriAC : "+url);
		// Logins are tried in order: the URL alone, then the configured database login, then the
		// general login. Each step runs only if the one before threw, and the first connection
		// obtained is returned.
		try {
			conn = DriverManager.getConnection(url);

		} catch (SQLException ex0) {
			log.error("<<<<Exception Logging in with default SSPI>>>> ", ex0);
			try {
				conn = DriverManager.getConnection(url, configService.getVmsDbLogin(), configService.getVmsDbUnencryptedPass());
			} catch (Exception ex4) {
				log.error("<<<<Exception Logging in with provided DB login>>>> ", ex4);
				
				try {
					conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
				} catch (Exception ex5) {
					log.error("<<<<Exception Logging in with provided login>>>> ", ex5);
				}
			}
		}
		if (conn == null) {
			log.error("Error logging into SQL");
		} else {
			log.warn("Successfully logged into SQL server");
		}
		return conn;
	}
	
	// A CantConnectToSqlServer thrown by the constructor propagates to getDeviceDataFromDms, which
	// then returns the map without running the query.
	private SharedMemSql getSharedMemConnection(String instanceName) throws SharedMemSql.CantConnectToSqlServer {
		log.info("trying shared mem connection");
		return new SharedMemSql(instanceName);
	}
}
