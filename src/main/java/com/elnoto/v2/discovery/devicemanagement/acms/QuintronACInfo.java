/*
 * Reads access control controllers and their readers from a SQL Server database through the jTDS
 * driver and merges them into the caller's map of devices keyed by IP address.
 * getDeviceDataFromDms gets a connection from getSqlConnection and runs one join query. For each
 * row it finds or creates the AccessControlDevice for the controller's address, names it, and
 * attaches a reader sensor tagged with this agent's DMS reference. getSqlConnection takes host and
 * port from the injected config service, falls back to localhost and 1433, and tries three logins
 * in turn. The other overrides return fixed service, process and product values to the AcmsClass
 * base.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * Install detection checks for the same single service name that serviceNames and critServiceNames
 * list.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, 
	services = { 
			@Service(name = "vx.appserver")
	})
@Windows
@ACMS
@Default
@Dependent 
public class QuintronACInfo extends AcmsClass {
	
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(QuintronACInfo.class.getName());
	// Passed to getDmsServicesByName together with critServiceNames, so the one service is both
	// monitored and treated as critical.
	private static final String [] serviceNames = new String[] {"vx.appserver"};
	private static final String [] critServiceNames = new String[] {"vx.appserver"};
	private static final String [] accessControlProcessNames = new String[] {"java.exe"};
	public static final String CWD_ENDING = "AccessNsite";
	
	// Each row pairs a controller with an inner device whose ancestor2 is the controller's unid,
	// and carries the controller's comm_string as ipAddr. The IN clause keeps only controllers
	// whose ancestor2 matches that of an enabled MS.SCP device. The column aliases are read by
	// name in getDeviceDataFromDms, so renaming one means changing the matching getString call.
	private final static String QUERY = "SELECT vx_dev.unid as controllerID, vx_dev.name as controllerName, vx_dev.dev_type_id as controllerType, innerDev.unid as readerID, innerDev.name as readerName, innerDev.dev_type_id as readerType, comm_string as ipAddr" +
										" FROM vx_dev JOIN vx_dev AS innerDev" +
										"\tON vx_dev.unid = innerDev.ancestor2 " + 
										" JOIN ms_vx_dev_scp " + 
										"\tON vx_dev.unid = ms_vx_dev_scp.unid" + 
										" JOIN ms_scp_def" + 
										"\tON ms_vx_dev_scp.scp_def = ms_scp_def.unid" + 
										" where  vx_dev.ancestor2 IN (select ancestor2 from vx_dev where dev_type_id = 'MS.SCP' and enabled = 1) " + 
										" and innerDev.ancestor5 <> 'NULL' order by vx_dev.unid";
	
	// Supplies the database host, port and all three sets of credentials that getSqlConnection
	// uses.
	@Inject
    private RAConfigService configService;
    
    
    private String agentDmsName = "QuintronAC";
    
	@Override
	protected String getAgentDmsName() {
		return agentDmsName;
	}

	@Override
	public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
		// When every login attempt fails, the caller's map is returned unchanged.
		Connection conn = getSqlConnection();
        if (conn == null) {
            log.debug("getVmsCameraData Error logging into SQL");
            return ipToDeviceMap;
        } else {
            log.debug("CONNECTION WAS MADE!!!");
        }
        PreparedStatement st = null;
        ResultSet rs = null;
        // A single broad catch covers the whole loop, so an error part way through stops reading
        // rows. Devices merged before the error stay in the returned map.
        try {
            // Runs the statement and stores it into a result set
            st = conn.prepareStatement(QUERY);
            rs = st.executeQuery();
            AccessControlDevice acDev;
            ACSensor reader;
            while (rs.next()) {
                String ipAddr = rs.getString("ipAddr");
                String controllerName = rs.getString("controllerName");
                String controllerID = rs.getString("controllerID");
                String readerName = rs.getString("readerName");
                String readerID = rs.getString("readerID");
                acDev = null;
                InetAddress ipAddress = null;
				try {
					// When parsing fails, only a warning is logged and ipAddress stays null for
					// the lookup below.
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e) {
					log.warn("Could not get ipAddress for " + ipAddr);
				}
                // An existing entry is reused, so data that other discovery already stored for
                // that address is kept. For example, two rows with the same ipAddr and readers R1
                // and R2 give one device holding both sensors.
                if (ipToDeviceMap.containsKey(ipAddress))
                	acDev = ipToDeviceMap.get(ipAddress);
                else {
                	acDev = new AccessControlDevice(ipAddress);
                	ipToDeviceMap.put(ipAddress, acDev);
                }
                
                // Set again on every row for the same controller, so the last row's controllerName
                // is the one kept.
                acDev.setName(controllerName);
                
                // The sensor returned by getOrAddACSensor, not the new instance, is the one that
                // gets named and tagged.
                reader = acDev.getOrAddACSensor(new ACSensor(readerID));
                reader.setName(readerName);
                reader.addRefIdentifier(this.getDmsRef());
            }
        } catch (Exception e) {
            log.error("Error in Quintron AC", e);
        } finally {
            // Each close has its own try block, so a failure on one, including st or rs still
            // being null after an early exception, does not skip the others.
            try{
                conn.close();
            } catch (Exception e) {}
            try{
            	st.close();
            } catch (Exception e) {}
            try{
                rs.close();
            } catch (Exception e) {}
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
		config.setProductName("Quintron Access Control");
		return config;
	}
    
    private Connection getSqlConnection() {
        // Connection classes
        try {
            // A missing driver is only logged. The connection attempts below still run and would
            // then fail, which leaves conn null.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }
        Connection conn = null;
        // Gets IP Address and Port of the VMS Database
        String vmsDbIpAddress = "";
        String vmsDbPort = "";
        // If the config lookup throws, both values stay empty and take the defaults below.
        try {
        	vmsDbIpAddress = configService.getVmsDbIpAddress();
        	vmsDbPort = configService.getVmsDbPort();
        } catch (Exception e) {
        	log.error("<<<<Error in getting the VMS DB IpAddress and Port>>>>", e);
        }
        if (vmsDbIpAddress == null || vmsDbIpAddress.equals("")) {
        	vmsDbIpAddress = "localhost";
        }
        if (vmsDbPort == null || vmsDbPort.equals("")) {
        	vmsDbPort = "1433";
        }
        log.info("vmsDbIpAddress : " + vmsDbIpAddress + " vmsDbPort : " + vmsDbPort);
        String url = "jdbc:jtds:sqlserver://" + vmsDbIpAddress + ":" + vmsDbPort + "/vxdb;integratedSecurity=sspi";
        // The three attempts all use the same URL. Each later attempt runs only if the earlier one
        // threw SQLException, and conn stays null if all three fail.
        try {
            // Creates the connection using default sspi login
            conn = DriverManager.getConnection(url);
        } catch (SQLException ex) {
            log.debug("<<<<Exception Logging in with default SSPI>>>> " , ex);
            try {
                // Creates the connection using the configured VMS login
                conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
            } catch (SQLException ex0) {
                log.debug("<<<<Exception Logging in with provided login>>>> " , ex0);
                try {
                    // Creates the connection using the configured VMS DB login
                    conn = DriverManager.getConnection(url, configService.getVmsDbLogin(), configService.getVmsDbUnencryptedPass());
                } catch (SQLException ex1) {
                    log.error("<<<<Exception Logging in with provided DB login>>>> " , ex1);
                }
            }
        }
        if (conn == null) {
            log.debug("Error logging into SQL");
        } else {
            log.debug("Successfully logged into SQL server");
        }
        // Null means no login succeeded, and getDeviceDataFromDms checks for that before querying.
        return conn;
    }
}
