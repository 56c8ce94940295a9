/*
 * Represents a DVTel Latitude install, detected through the SafRun.exe service. Discovery adds no
 * cameras: getDeviceDataFromDms connects to five databases on the local DVTEL SQL Server instance
 * through the jTDS driver with integrated Windows authentication, logs the schema and name of
 * every non-view table, and returns the map unchanged. The product version is read from ART.exe
 * under Archiver\ART\ below an install directory derived from the service's executable path.
 */
package com.elnoto.v2.discovery.vms;

import com.sun.jna.platform.win32.Win32Exception;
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
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {@Service(name = "SafRun.exe") })
@Windows
@Default @VMS
@ApplicationScoped
public class DvtelLatitudeInfo extends VmsClass {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(DvtelLatitudeInfo.class.getName());
	private static final Integer IDEN_VER = 1;

	// The same name serves the install check, the service report and the install path lookup.
	private static final String serviceNames[] = { "SafRun.exe", };
	private static final String critServiceNames[] = { "SafRun.exe" };
	// getDmsConfig reads the version of the first entry.
	private static final String cameraProcessNames[] = {  "ART.exe", "Archiver.exe" };
	
	private static final String agentVmsName = "DvtelLatitudeInfo";
	
	@Inject
	private ServiceService serviceService;

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
			throws UnsupportedOperationException {
		// retention histograms are not calculated for this VMS
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// Each call opens and closes its own connection, so a failure on one database does not
		// stop the rest.
		TEMPQueryDatabase("master");
		TEMPQueryDatabase("MSDBData");
		TEMPQueryDatabase("model");
		TEMPQueryDatabase("PORTAL5");
		TEMPQueryDatabase("AuditDb");
		return ipToCameraMap;
	}
	
	private void TEMPQueryDatabase(String dbName) {
		log.info("In TEMPQueryDatabase for: " + dbName);
		// Null when the driver is missing or the login fails. In that case only an error is
		// logged.
		Connection conn = getDbConnection(dbName);
		if (conn == null) {
			log.error("Connection was null?");
		}
		else {
			// list all tables except views
			String tableListQuery = "SELECT * FROM information_schema.tables WHERE TABLE_TYPE != 'VIEW'";
			log.info("Before execute query");
			// Binding conn as a resource makes try-with-resources close it after the result set
			// and statement, including when the query fails.
			try (Connection dbConn = conn;
					Statement stmt = dbConn.createStatement();
					ResultSet tables = stmt.executeQuery(tableListQuery))
			{
				while (tables.next()) {
					String tableSchema = tables.getString("TABLE_SCHEMA");
					String tableName = tables.getString("TABLE_NAME");
					log.info("Table list row: " + tableSchema + ":::" + tableName);
				}
			} catch (Exception e)
			{
				log.error("Main catch", e);
			}
		}
	}
	
	private Connection getDbConnection(String dbName) {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("DvtelLatitudeInfo.getDbConnection");
		 //Register jdbc and create the connection object
        logger.info("<<<<Load jdbc driver class>>>>");
        try
        {
            // If this class is missing, the error is logged, DriverManager then throws
            // SQLException because it finds no suitable driver, and null is returned.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        }
        catch (ClassNotFoundException ex)
        {
            logger.error("<<<<Exception in the ClassNotFound>>>",ex);
            log.error("",ex);

        }
        Connection conn = null;
        // dbName becomes the database in the URL, on the DVTEL instance of the local SQL Server,
        // logging in with the current Windows identity.
        String url = "jdbc:jtds:sqlserver://localhost/" + dbName + ";instance=DVTEL;integratedSecurity=sspi";

        try
        {
			conn = DriverManager.getConnection(url);
		} catch (SQLException e)
		{
            logger.error("<<<<Exception Logging in with default SSPI>>>>", e);
		}
        if (conn == null) {
    		logger.info("Error loggerging into SQL");
        } else {
    		logger.info("Successfully loggerged into SQL server");
        }
        return conn;
	}


	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("DVTel Latitude VMS");
		String installLocation = getInstallDirectoryLocation();
		if (installLocation != null && cameraProcessNames.length > 0) {
			// The executable sits two folders below the install directory, in Archiver\ART\.
			String mainExeLocation = installLocation + "Archiver\\ART\\" + cameraProcessNames[0];
			config.setProductVersion(FileSystemUtils.getFileVersion(mainExeLocation));
		}
		return config;
	}
	
	private String getInstallDirectoryLocation() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("DvtelLatitude.getInstallDirectoryLocation");
		String installLocation = null;
		
		String serviceExeLocation = null;
		try {
			serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);
		} catch (Win32Exception e) {
			logger.error("Odd, the service exe thing didnt work");
		}
		if (serviceExeLocation != null) {
			// Trimmed with a count of 3, compared with 1 for CrossFire. getDmsConfig then goes
			// back down through Archiver\ART\.
			installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 3);

			logger.info("Base Install Location From Service = " + installLocation, false);
		}
		// Ensures a trailing backslash so that getDmsConfig can append subfolders directly.
		if (installLocation != null && !installLocation.endsWith("\\"))
			installLocation += "\\";

		return installLocation;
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
