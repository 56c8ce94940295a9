/*
 * Reads access-control readers from the Amag Symmetry SQL Server database on Windows hosts that
 * have MultimaxClientService installed. getDeviceDataFromDms gets a connection from
 * getDbConnection, runs one join query over chains, nodes and readers, and merges each row into
 * the caller's map keyed by controller IP. A device is created when its IP is not yet in the map,
 * and a sensor is added to it for each reader. getDbConnection takes host and port from
 * configuration and tries three ways of logging in, one after another. The remaining overrides
 * return fixed service names, process names and a product name.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = @Service(name = "MultimaxClientService"))
@Windows
@ACMS
@Default
@Dependent
public class AmagACInfo extends AcmsClass {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AmagACInfo.class.getName());
    /**
     * Passed as both the service list and the critical service list to getDmsServicesByName.
     */
    private static final String[] serviceNames = new String[]{"MultimaxClientService"};

    private static final String[] critServiceNames = new String[]{"MultimaxClientService"};

    private static final String[] accessControlProcessNames = new String[]{"MultimaxClientService.exe"};

    protected static String agentDmsName = "AmagACInfo";

    @Inject private RAConfigService configService;

    private static final String AMAG_DB_QUERY = "Select LANChainDetailTable.ChainID, NodeTable.NodeID, ReaderTable.ReaderID,   RemoteIpAddress1 + '.' + RemoteIpAddress2 + '.' + RemoteIpAddress3 + '.' + RemoteIpAddress4 as IPAddr,  ReaderTable.ReaderName as 'ReaderName',  NodeTable.NodeName as 'NodeName',  ChainTable.ChainName as 'ChainName'  from LANChainDetailTable  LEFT OUTER JOIN NodeTable ON LANChainDetailTable.ChainID = NodeTable.ChainID  LEFT OUTER JOIN ReaderTable ON NodeTable.NodeID = ReaderTable.NodeID  LEFT OUTER JOIN ChainTable ON LANChainDetailTable.ChainID = ChainTable.ChainID  WHERE NOT datalength(ReaderTable.ReaderID)=0  order by ChainID, ReaderID";

    @Override
    protected String getAgentDmsName() {
        return agentDmsName;
    }

    /* 
    * getRecords from Amag Access Control DB
    */
    @Override
    public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
        Connection conn = getDbConnection();
        if (conn == null) {
            return ipToDeviceMap;
        }
        Statement st = null;
        ResultSet rs = null;

        // Counts every returned row, including rows that add to an already known device; it is
        // logged once the query finishes.
        int countOfItemsInDB = 0;
        try {
            st = conn.createStatement();
            rs = st.executeQuery(AMAG_DB_QUERY);
            // process set	
            while (rs.next()) {
                // Store the reader under its controller's AccessControlDevice
                countOfItemsInDB++;
                // getInt returns 0 when the column is SQL NULL.
                Integer readerID = rs.getInt("ReaderID");
                String controllerName = rs.getString("ChainName");
                String nodeName = rs.getString("NodeName");
                String readerName = rs.getString("ReaderName");
                String ipAddr = rs.getString("IPAddr");
                AccessControlDevice acDev = null;
                InetAddress ipAddress = null;
                try {
                    // When the address cannot be parsed, the warning is logged and ipAddress stays
                    // null for the rest of this row.
                    ipAddress = InetAddressUtils.forString(ipAddr);
                } catch (UnknownHostException e) {
                    log.warn("Could not get ipAddress for " + ipAddr);
                }
                // Several readers on one controller share an IP, so later rows reuse that device,
                // and each row overwrites its name with that row's chain name.
                if (ipToDeviceMap.containsKey(ipAddress)) {
                    acDev = ipToDeviceMap.get(ipAddress);
                } else {
                    acDev = new AccessControlDevice(ipAddress);
                    ipToDeviceMap.put(ipAddress, acDev);
                }
                acDev.setName(controllerName);

                // The sensor is identified by the reader ID as a string, for example 12 becomes
                // "12".
                ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID + ""));
                // The display name pairs reader and node, for example "Front Door - Node A".
                reader.setName(readerName + " - " + nodeName);
                reader.setNumber(readerID);

                // Tags the sensor with this DMS's reference so it can be traced back to the Amag
                // source.
                reader.addRefIdentifier(getDmsRef());
            }
        } catch (SQLException ex) {
            log.error("Exception grabbing from amag ac db", ex);
        } finally {
            /* Release resources, ignoring any failure while closing them */
            try {
                // Each close has its own try, so a failing close does not stop the others. A
                // statement or result set that was never created is also covered.
                conn.close();
            } catch (Exception e) {
            }
            try {
                st.close();
            } catch (Exception e) {
            }
            try {
                rs.close();
            } catch (Exception e) {
            }
        }

        log.info("Count of items in Amag Access Control DB: " + countOfItemsInDB);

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
        config.setProductName("Amag Symmetry Access Control");
        return config;
    }

    /**
     * Returns an open connection to the multiMAX database, or null when all three login attempts
     * fail.
     */
    private Connection getDbConnection() {
        log.info("<<<<Load jdbc driver class>>>>");
        try {
            // jTDS JDBC driver for MS SQL Server
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.error("<<<<Exception in the ClassNotFound>>>", ex);
            log.error("", ex);
        }

        Connection conn = null;
        // ************************* MS SQL Connect Using JTDS ************************

        // create the connection string

        String vmsDbIpAddress = "";
        String vmsDbPort = "";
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
        log.info("vmsDbIpAddress: " + vmsDbIpAddress + " vmsDbPort: " + vmsDbPort);

        String url = "jdbc:jtds:sqlserver://" + vmsDbIpAddress + ":" + vmsDbPort + "/multiMAX;integratedSecurity=sspi";
        log.info("Connection Url for AmagACInfo: " + url);

        /*
        * Try to log in with integrated SSPI authentication first.
        * If that fails, try the VMS DB login, then the VMS login
        */
        try {
            // First attempt passes no credentials and relies on the integrated SSPI setting in the
            // URL.
            conn = DriverManager.getConnection(url); // Using SSPI
        } catch (SQLException ex0) {
            // Just print it in case something is wrong
            log.error("<<<<Exception Logging in with default SSPI>>>>", ex0);

            // Hope that the DB information is the same as the VMS information
            try {
                // Second attempt uses the configured VMS database login on the same URL.
                conn = DriverManager.getConnection(url, configService.getVmsDbLogin(), configService.getVmsDbUnencryptedPass());
            } catch (SQLException ex4) {
                log.error("<<<<Exception Logging in with provided DB login>>>> ", ex4);

                try {
                    // Last attempt uses the general VMS login; if it also fails, conn stays null.
                    conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
                } catch (SQLException ex5) {
                    log.error("<<<<Exception Logging in with provided login>>>> ", ex5);
                }
            }
        }

        if (conn == null) {
            log.info("Error logging into SQL");
        } else {
            log.info("Successfully logged into SQL server");
        }

        return conn;
    }


}
