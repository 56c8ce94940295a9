/*
 * Reads Lenel access-control panels and their readers from the AccessControl SQL Server database
 * and merges them into the caller's map of devices keyed by IP address. getDeviceDataFromDms opens
 * a connection through getSqlConnection and runs one parameterized query. For each row it finds or
 * creates the panel device, updates it, and attaches a reader sensor tagged with the DMS
 * reference. getSqlConnection tries integrated Windows authentication first, then two configured
 * SQL logins in turn, and returns null if all of them fail. The other overrides report fixed
 * service names, process names and the product name.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.tools.ParseTools;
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
import com.elnoto.v2.libraries.utils.GsonUtils;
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
 * The annotations tie this class to the service named below through ServiceInstallStrategy and
 * mark it as a Windows ACMS CDI bean with dependent scope, so each injection gets its own
 * instance.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class,
services = {
        @Service (name = "LS Communication Server")
})
@Windows
@ACMS
@Default
@Dependent
public class LenelACInfo extends AcmsClass {
    static private CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(LenelACInfo.class.getName());

    // Both arrays name the same service; getDmsServices passes them as the full and critical lists
    // to the inherited getDmsServicesByName.
    private static final String[] serviceNames = {"LS Communication Server"};
    private static final String[] critServiceNames = {"LS Communication Server"};
    private static final String[] accessControlProcessNames = {"Lnlcomsrvr.exe"};

    @Inject
    private RAConfigService configService;

    private static String agentDmsName = "LenelACInfo";


    @Override
    protected String getAgentDmsName() {
        return agentDmsName;
    }

    // The terminal name is bound as a parameter (the local host name)
    private final static String QUERY =  "Select AccessPane.NAME as 'AccessPanelName', Reader.READERDESC as 'ReaderName', AccessPane.PANELID, Reader.READERID, FIRMWARE_REVISION, AccessPane.PRIMARYIP FROM Reader " +
            "JOIN AccessPane on AccessPane.PANELID = Reader.PANELID WHERE AccessPane.TERMINALNA = ?";

    // Mutates and returns the same map it receives, and returns it untouched if no connection can
    // be made. Any exception in the query or row loop is logged and stops processing, but rows
    // merged before it stay in the map.
    @Override
    public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {

        Connection conn = getSqlConnection();
        if(conn == null) {
            log.debug("getVmsCameraData Error logging into SQL");
            return ipToDeviceMap;
        }
        log.debug("CONNECTION WAS MADE!!!");

        PreparedStatement st = null;
        ResultSet rs = null;

        log.info("QUERY: " + QUERY);
        try {
            st = conn.prepareStatement(QUERY);
            st.setString(1, BasicConfig.getHostName());
            rs = st.executeQuery();

            while (rs.next()) {
                // PRIMARYIP is read as an integer and converted to a string by ParseTools; rows
                // where that gives null are skipped by the check below.
                String ipAddr = ParseTools.convertIntIPToString(rs.getInt("PRIMARYIP"));
                String accessPanelName = rs.getString("AccessPanelName");
                String readerName = rs.getString("ReaderName");
                int panelID = rs.getInt("PANELID");
                int readerID = rs.getInt("READERID");
                String firmwareVer = rs.getString("FIRMWARE_REVISION");

                if(ipAddr == null) {
                    log.info("IP addr was null " + accessPanelName + " - " + readerName, true);
                    continue;
                }
                AccessControlDevice acDev = null;
                InetAddress ipAddress = null;
                try {
                    ipAddress = InetAddressUtils.forString(ipAddr);
                } catch (UnknownHostException e) {
                    log.warn("Could not get ipAddress for " + ipAddr);
                }



                // Readers on one panel share an IP, so the first row for an IP creates the device
                // and later rows reuse it. The panel-level fields below are rewritten on every
                // row, so the last row for an IP wins.
                if (ipToDeviceMap.containsKey(ipAddress)) {
                    acDev = ipToDeviceMap.get(ipAddress);
                } else {
                    acDev = new AccessControlDevice(ipAddress);
                    ipToDeviceMap.put(ipAddress, acDev);
                }

                acDev.setNumber(panelID);
                acDev.setFirmwareVersion(firmwareVer);
                acDev.setName(accessPanelName);

                // Readers are keyed by READERID turned into text, so 42 becomes "42"; the returned
                // sensor then gets the name, number and DMS reference.
                ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID + ""));

                reader.setName(readerName);
                reader.setNumber(readerID);
                reader.addRefIdentifier(getDmsRef());
            }
        } catch(Exception e) {
            log.error("Error in Lenel AC",e);
        } finally {
            // Each close runs in its own try, so an exception or null in one still lets the others
            // run.
            try { conn.close(); } catch (Exception e) { }
            try { st.close(); } catch (Exception e) { }
            try { rs.close(); } catch (Exception e) { }
        }

        log.debug(GsonUtils.getPrettyBasicGson().toJson(ipToDeviceMap));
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
        // Only the product name is set; no version lookup is done here.
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("Lenel Access Control");

        return config;
    }

    // Builds a jTDS URL for the AccessControl database on the configured host and port. It uses
    // localhost and 1433 when either value is null or empty, which includes the case where reading
    // them threw.
    private Connection getSqlConnection() {
        try {
            // Loading the class registers the jTDS driver with DriverManager; a failure here is
            // only logged, and the getConnection calls below then throw and end in null.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }

        Connection conn = null;
        String vmsDbIpAddress = "";
        String vmsDbPort = "";

        try {
            vmsDbIpAddress = configService.getVmsDbIpAddress();
            vmsDbPort = configService.getVmsDbPort();
        } catch (Exception e) {
            log.error("<<<<Error in getting the VMS DB IpAddress and Port>>>>",e);
        }

        if(vmsDbIpAddress == null || vmsDbIpAddress.equals("")){
            vmsDbIpAddress = "localhost";
        }
        if(vmsDbPort == null || vmsDbPort.equals("")){
            vmsDbPort = "1433";
        }

        log.info("vmsDbIpAddress : " + vmsDbIpAddress + " vmsDbPort : " + vmsDbPort);

        String url = "jdbc:jtds:sqlserver://"+vmsDbIpAddress+":"+vmsDbPort+"/AccessControl;integratedSecurity=sspi";

        log.info("Connection Url for LenelACInfo : "+url);
        try{
            // First attempt passes no credentials and relies on integratedSecurity=sspi, meaning
            // Windows integrated authentication.
            conn = DriverManager.getConnection(url);
        }
        catch(SQLException ex0){
            log.error("<<<<Exception Logging in with default SSPI>>>> ",ex0);
            try{
                // The URL switches to SQL authentication and is kept for the next attempt, which
                // retries with the DB-specific login. NullPointerException is caught too, so
                // missing config values move on to the next option.
                url = "jdbc:jtds:sqlserver://"+vmsDbIpAddress+":"+vmsDbPort+"/AccessControl;integratedSecurity=false;SSL=request";
                conn = DriverManager.getConnection(url, configService.getVmsLogin(),configService.getVmsUnencryptedPass());
            }
            catch(SQLException|NullPointerException ex4){
                log.warn("<<<<Exception Logging in with provided login>>>> ",ex4);
                log.info("Failed to login with username: " + configService.getVmsLogin());
                try{
                    conn = DriverManager.getConnection(url, configService.getVmsDbLogin(),configService.getVmsDbUnencryptedPass());
                }
                catch(SQLException|NullPointerException ex5){
                    log.error("<<<<Exception Logging in with provided DB login>>>> ",ex5);
                    log.info("Failed to login with username: " + configService.getVmsDbLogin());
                }
            }
        }

        if(conn==null){
            log.debug("Error logging into SQL");
        }
        else{
            log.debug("Successfully logged into SQL server");
        }

        // Callers own and must close the returned connection; null means every login attempt
        // failed.
        return conn;
    }

}
