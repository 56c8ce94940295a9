/*
 * Reads ProWatch channels and their readers from the pwnt SQL Server database and merges them into
 * the caller's map of access-control devices keyed by IP address. getDeviceDataFromDms connects
 * through getSqlConnection, runs one query limited to this workstation, and for each row finds or
 * creates the device for the channel's address and attaches a reader sensor tagged with the DMS
 * reference. getSqlConnection builds the URL, splitting a host\instance address when one is given,
 * and tries an unauthenticated login, then the DB login, then the VMS login. getDmsConfig finds
 * micserver.exe on disk to report its version.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * The annotations tie this class to the PWServer service through ServiceInstallStrategy and mark
 * it as a Windows ACMS CDI bean with dependent scope.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class,
        services = {@Service (name="PWServer")
})
@Windows
@ACMS
@Default
@Dependent
public class ProWatchACInfo extends AcmsClass {

    // The same service is listed in both the full and critical lists handed to
    // getDmsServicesByName.
    private static final String[] serviceNames = {"PWServer"};

    private static final String[] critServiceNames = {"PWServer"};
    private static final String[] accessControlProcessNames = {"micserver.exe"};
    // The workstation name is bound as a parameter (the local host name)
    private static String QUERY = "SELECT channel.id, panel.id AS panel_id, reader.ID AS reader_id, " +
            "channel.descrp, channel.net_port, reader.hwdescrp, " +
            "wrkst.wrkst_name as host_name " +
            "FROM channel " +
            "JOIN panel " +
            "ON channel.id = panel.ppid " +
            "INNER JOIN reader " +
            "ON panel.ID = reader.panel_id " +
            "INNER JOIN site " +
            "ON channel.site = site.id " +
            "INNER JOIN wrkst " +
            "ON site.wrkst = wrkst.id " +
            "AND wrkst.wrkst_name = ?;";

    static private CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ProWatchACInfo.class.getName());

    // localPathBase is set by getDmsConfig from the located executable path and reset to null when
    // the search finds nothing; acmsFileName is the file that search looks for.
    private String localPathBase = null;
    private String acmsFileName = "micserver.exe";

    // Column labels read from each result row; they must match the aliases and columns selected by
    // QUERY.
    private static String NET_PORT = "net_port";
    private static String DESCRP = "descrp";
    private static String HWDESCRP = "hwdescrp";
    private static String READER_ID = "reader_id";

    @Inject
    private RAConfigService configService;

    private String agentDmsName = "ProWatchAC";

    @Override
    protected String getAgentDmsName() {
        return agentDmsName;
    }

    // Mutates and returns the given map, and returns it unchanged when no connection is available.
    // An exception inside the loop is logged and stops processing, but rows merged before it stay
    // in the map.
    @Override
    public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {

        Connection conn = getSqlConnection();
        if(conn == null) {
            log.error("getVmsCameraData Error logging into SQL");
            return ipToDeviceMap;
        }
        log.info("CONNECTION WAS MADE!!!");

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            String hostname = BasicConfig.getHostName();
            log.info("hostname: " + hostname);
            log.info("query is: " + QUERY);
            st = conn.prepareStatement(QUERY);
            // Binding the host name to wrkst_name limits results to channels whose site is
            // assigned to this workstation.
            st.setString(1, hostname);
            rs = st.executeQuery();

            while (rs.next()) {
                // The channel's net_port column is what this code treats as the controller's IP
                // address string.
                String ipAddr = rs.getString(NET_PORT);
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

                // Rows with the same IP share one device, and setName below runs on every row, so
                // the last channel description read for that IP is kept.
                if (ipToDeviceMap.containsKey(ipAddress)) {
                    acDev = ipToDeviceMap.get(ipAddress);
                } else {
                    acDev = new AccessControlDevice(ipAddress);
                    ipToDeviceMap.put(ipAddress, acDev);
                }

                acDev.setName(controllerName);

                // Readers are keyed by the reader_id text as read, and unlike the name, no reader
                // number is set.
                ACSensor reader = acDev.getOrAddACSensor(new ACSensor(readerID));

                reader.setName(readerName);
                reader.addRefIdentifier(getDmsRef());
            }
        } catch(Exception e) {
            log.error("Error in ProWatch AC",e);
        } finally {

            // Resources close in the reverse order of opening, each in its own try, so a null or
            // failing one does not stop the rest.
            try { rs.close(); } catch (Exception e) { }
            try { st.close(); } catch (Exception e) { }
            try { conn.close(); } catch (Exception e) { }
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

        //Grab product version and product name
        String[] prefixes = {
                "Program Files\\ProWatch\\Bin",
                "Program Files (x86)\\ProWatch\\Bin"
        };
        String[] filenames = {acmsFileName};

        // Looks on every drive for micserver.exe under either Program Files prefix, using
        // FileSystemUtils.
        Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
        String exePath = null;
        if(files.isEmpty()) {
            log.error("Unable to find config files");
            localPathBase = null;
        }
        else {
            //Just use first file
            String filePath = files.iterator().next().getAbsolutePath();

            // localPathBase is derived from the executable path by FileSystemUtils with a count of
            // 2.
            localPathBase = FileSystemUtils.removeNumberOfFilepathEnd(filePath,2);
            exePath = filePath;
        }

        log.debug("localPathBase: " + localPathBase);
        log.debug("confFilePath: " + exePath);

        // The version comes from the executable's Version file property; when no file was found,
        // exePath is still null at this point.
        String productVersion = FileSystemUtils.getFileProperty(exePath, "Version");
        log.info("Product version: " + productVersion);
        config.setProductVersion(productVersion);

        config.setProductName("ProWatch Access Control");

        return config;
    }

    // Resolves host and port from config, using localhost and 1433 when either is null, empty or
    // failed to load, then returns an open connection or null.
    private Connection getSqlConnection() {
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.error("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }

        Connection conn = null;
        String vmsDbIpAddress = "";
        String vmsDbPort = "";
        String instanceName = "";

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

        // The default URL targets database pwnt on instance sql01 with SQL authentication and
        // SSL=request.
        String url = "jdbc:jtds:sqlserver://" + vmsDbIpAddress + ":" + vmsDbPort + "/pwnt;instance=sql01;integratedSecurity=false;SSL=request";

        // An address like "dbhost\PW" is split at its last backslash: backslashes are stripped
        // from the first group, giving host "dbhost", and instance becomes "PW", replacing the
        // default sql01.
        if(vmsDbIpAddress.contains("\\")){
            Pattern pattern = Pattern.compile("(.*\\\\)(.*)");
            Matcher matcher = pattern.matcher(vmsDbIpAddress);
            if (matcher.find()){
                String newVmsDbIpAddress = matcher.group(1).replaceAll("\\\\","");
                instanceName = matcher.group(2);
                url = "jdbc:jtds:sqlserver://" + newVmsDbIpAddress + ":" + vmsDbPort + "/pwnt;instance=" + instanceName + ";integratedSecurity=false;SSL=request";
            }
        }
        log.info("vmsDbIpAddress : " + vmsDbIpAddress + " vmsDbPort : " + vmsDbPort);
        log.info("Connection Url for ProWatchAC : "+url);
        try{
            // The first attempt supplies no user or password; each later attempt runs only after
            // the previous one throws SQLException. Exceptions of other types raised while reading
            // credentials are not caught here.
            conn = DriverManager.getConnection(url);
        }
        catch(SQLException ex0){
            log.error("<<<<Exception Logging in with default SSPI>>>> ",ex0);
            try{
                conn = DriverManager.getConnection(url, configService.getVmsDbLogin(),configService.getVmsDbUnencryptedPass());
            }
            catch(SQLException ex4){
                log.error("<<<<Exception Logging in with provided DB login>>>> ",ex4);
                try{
                    conn = DriverManager.getConnection(url, configService.getVmsLogin(),configService.getVmsUnencryptedPass());
                }
                catch(SQLException ex5){
                    log.error("<<<<Exception Logging in with provided login>>>> ",ex5);
                }
            }
        }

        if(conn==null){
            log.error("Error logging into SQL");
        }
        else{
            log.warn("Successfully logged into SQL server");
        }

        // Callers must close the returned connection; null means all three attempts failed.
        return conn;
    }

}
