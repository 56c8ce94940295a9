/*
 * Discovers cameras from a Honeywell DVM installation and also answers the matching query on the
 * database side. On the agent, getDeviceDataFromDms reads the DVM database host and this machine's
 * account name from the registry. It then calls /racommand on that host with COMMAND=HONEYWELL and
 * merges the returned rows into the camera map. On the database host, runDBQueries receives that
 * request, and manager_ReturnCameras runs CAM_QUERY over a shared-memory SQL connection cached in
 * a static field. The version comes from the same registry keys, and retention histograms match
 * .dvs files by recording directory.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.SharedMemSql;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
    @Service(name = "DVM Camera Service")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class HoneywellInfo extends VmsClass {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(HoneywellInfo.class.getName());

    private static final Integer IDEN_VER = 1;
    private static final String agentVmsName = "Honeywell";
    private final String[] cameraProcessNames = {"HWDVSCameraManager.exe"};
    private final String[] serviceNames = {"DVM Camera Service"};
    private final String[] critServiceNames = {"DVM Camera Service"};
    // Wow6432Node is the registry view that 32-bit programs use on 64-bit Windows. Reads try
    // REG_KEY_32 first and fall back to this path on any exception.
    private final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Honeywell\\DVM\\Server";
    private final String REG_KEY_32 = "SOFTWARE\\Honeywell\\DVM\\Server";
    private final String REG_VAL_FOR_RELEASE_NUMBER = "Release Number";
    private final String REG_VAL_FOR_DB_HOSTNAME = "Preferred server name";
    private final String REG_VAL_FOR_OWN_HOSTNAME = "DVM_Component_Account_Name";
    // This query parameter name is written into the request URL by queryManagerForCameras and read
    // back by runDBQueries, so both sides depend on it matching.
    private final String PARAMETER_FOR_HONEYWELL_COMMAND = "PARAMETER_FOR_HONEYWELL_COMMAND";
    // Must match the literal inside CAM_QUERY's UPPER('...'), because manager_ReturnCameras
    // substitutes the server name by plain text replacement; if the two differ, nothing is
    // replaced.
    private final String SERVERNAME_PLACEHOLDER = "----";

    // 60000 ms gives the remote camera query a 60-second limit.
    private static final int DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS = 60000;

    @Inject
    @SecureContext.Device
    private WebUtils webUtils;
    @Inject
    private RAConfigService configService;
    
    // Selects id, name, IP, number, recording directory and resolution for cameras whose manager
    // host name equals the upper-cased server name. The LEFT OUTER JOIN to tblResolution keeps
    // cameras that have no resolution row, with a null resolution.
    public static final String CAM_QUERY = "SELECT CameraID, "
            + "CameraName, "
            + "IPAddress, "
            + "CameraNumber, "
            + "[DBNAME]tblCamera.VideoFileDirectory, "
            + "[DBNAME]tblResolution.Resolution "
            + "FROM [DBNAME]tblCamera "
            + "LEFT OUTER JOIN [DBNAME]tblCameraManager ON [DBNAME]tblCameraManager.CameraManagerID = [DBNAME]tblCamera.CameraManagerID "
            + "LEFT OUTER JOIN [DBNAME]tblResolution ON [DBNAME]tblResolution.ResolutionID = [DBNAME]tblCamera.VMDResolution "
            + "WHERE CameraManagerHostName = UPPER('----')";

    // Returns the rows only when the list is non-null and non-empty and its first row has columns.
    // Every other outcome, including socket timeouts, connection refusals and IO errors, is logged
    // and returns null.
    private List<HashMap<String, String>> queryManagerForCameras() {        
        
        String serverToQueryName = null;
        String ownHostname = null;

        // Both values are read from the 32-bit key first. If either read throws, both are read
        // again from the Wow6432Node key.
        try {
            serverToQueryName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                    REG_KEY_32, REG_VAL_FOR_DB_HOSTNAME);
            ownHostname = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                    REG_KEY_32, REG_VAL_FOR_OWN_HOSTNAME);
        }
        catch (Exception e) {
            
            try {
                serverToQueryName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                        REG_KEY_64, REG_VAL_FOR_DB_HOSTNAME);
                ownHostname = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                        REG_KEY_64, REG_VAL_FOR_OWN_HOSTNAME);
            }
            catch (Exception e2) {
                log.error("", e2);
            }
        }

        // Only the part before the first backslash is kept; for example, "SERVER1\\dvmuser"
        // becomes "SERVER1", and that is the name the database side filters on.
        if(ownHostname.contains("\\")){
            ownHostname = ownHostname.split("\\\\")[0];
        }
        log.info("Own Hostname: " + ownHostname);
        log.info("Server hostname: " + serverToQueryName);

        // The start time is used only to report elapsed seconds; for example, 60000 ms elapsed is
        // logged as 60.000000 secs.
        long t1 = System.currentTimeMillis();

        URI url = null;
        try {
            // Scheme and port come from the local config service, so the database host must serve
            // /racommand on that same scheme and port.
            url = new URIBuilder()
                    .setScheme(configService.getScheme())
                    .setHost(serverToQueryName)
                    .setPort(configService.getPort())
                    .setPath("/racommand")
                    .setCustomQuery("COMMAND=HONEYWELL&"+PARAMETER_FOR_HONEYWELL_COMMAND+"=" + ownHostname)
                    .build();
        }
        catch (URISyntaxException e) {
            log.error("Error building URI: ", e);
        }

        String jsonText = null;
        try {
            log.info("Querying DB url: " + url);
            // The whole response body is read as text and decoded into row maps. The serving side
            // builds this text with VmsManagementServerUtils.convertResultSetToString.
            jsonText = org.apache.commons.io.IOUtils.toString(webUtils.httpGet(url, DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS).getEntity().getContent());
            log.info("JSON FROM DB NAME QUERY AT " + serverToQueryName + ": " + jsonText);
            List<HashMap<String, String>> result = VmsManagementServerUtils.convertStringToResultSet(jsonText);
            if (result != null && !result.isEmpty() && !result.get(0).isEmpty()) {
                return result;
            }
            else {
                log.info("Oh it wasn't enough: " + jsonText);
                jsonText = null;
            }
        }
        catch (SocketTimeoutException e) {
            double secsTaken = (double) (System.currentTimeMillis() - t1) / 1000D;
            log.info(String.format("DB Grab GET timed out (socket timeout) after %f secs - %s", secsTaken, url));
        }
        catch (org.apache.http.conn.HttpHostConnectException e) {
            log.error("http host exception in query manager for db name", e);
            double secsTaken = (double) (System.currentTimeMillis() - t1) / 1000D;
            log.info(String.format("DB Grab GET HttpHostConnectException after %f secs - %s", secsTaken, url));
        }
        catch (IOException ex) {
            log.error("IO Exception", ex);
        }

        return null;
    }

    // The field is static, so every instance shares it. After a successful connect it is reused
    // for all later calls; a failed attempt leaves it null, so the next call tries again.
    private static SharedMemSql dbConnection = null;    

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }
    
    // Database side of the exchange. serverName is the requesting agent's host name; it is
    // quote-escaped into CAM_QUERY, the query runs against the "DVM" database, and the rows are
    // encoded as a string for the HTTP reply. Any exception is logged and returns null.
    public String manager_ReturnCameras(String serverName) {
        try {
            SharedMemSql gentecSqlQuery = getHoneywellDBSqlConnection();
            // Escape quotes so the name stays inside the SQL string literal
            String query = CAM_QUERY.replace(SERVERNAME_PLACEHOLDER, serverName.replace("'", "''"));
            log.info("MANAGERCAMbig cam query that was run: " + query);
            List<HashMap<String, String>> camQueryResult = null;
            String tableName = "DVM";
            try {
                camQueryResult = gentecSqlQuery.runQuery(query, tableName);
            }
            catch (SharedMemSql.DatabaseDoesntExistException ex) {
                log.error("Exception trying TableName: " + tableName, ex);
            }

            log.info("MANAGERCAMHow many entries in the cam query result? " + camQueryResult.size());
            log.info("MANAGERCAMJson as seen from runCamGrabQuery:" + GsonUtils.getBasicGson().toJson(camQueryResult));
            return VmsManagementServerUtils.convertResultSetToString(camQueryResult);
        }
        catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Creates a new connection to the database 
     * server if none currently exists. If a connection has already been made it 
     * returns the stored SharedMemSql object
     * 
     * @return SharedMemSql object either existing or newly created
     * @throws SharedMemSql.CantConnectToSqlServer 
     */
    private SharedMemSql getHoneywellDBSqlConnection() throws SharedMemSql.CantConnectToSqlServer {
        // The instance name is this machine's host name, so the connection goes to a SQL instance
        // on the same machine.
        String dbInstanceName;
        if (dbConnection == null) {
            dbInstanceName = BasicConfig.getHostName();
            try {
                dbConnection = new SharedMemSql(dbInstanceName);
                log.debug("Connected to " + dbInstanceName + " so we're done");
                return dbConnection;
            }
            catch (SharedMemSql.CantConnectToSqlServer ex) {
                log.error("Couldn't connect to : " + dbInstanceName, ex);
            }
        }
        return dbConnection;
    }

    // Merges the remote rows into the caller's map. Rows whose IP cannot be resolved are skipped.
    // A camera already at the same address is reused; otherwise a new camera is added. A failure
    // on one row is logged and the loop moves on. Failures outside the row loop are logged, and
    // the map is returned with whatever had been merged so far.
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
        
        try {
            List<HashMap<String, String>> camQueryResult = queryManagerForCameras();
                for (HashMap<String, String> cam : camQueryResult) {
                    try{
                    String cameraIDStr = cam.get("CameraID");
                    Integer cameraID = null;
                    // A missing or non-numeric CameraID leaves cameraID null, and that null is
                    // passed to setNumber.
                    try{
                        cameraID = Integer.parseInt(cameraIDStr);
                    }
                    catch(Exception e){
                        
                    }
                    String resolution = cam.get("Resolution"); // Not sure if this comes in formatted as 'WIDTHxHEIGHT' already
                    String cameraName = cam.get("CameraName");
                    String ipAddr = cam.get("IPAddress");
                    String videoFileDir = cam.get("VideoFileDirectory");
                    Set<String> recordingPaths = new HashSet<>();
                    recordingPaths.add(videoFileDir);
                    Camera camera = null;
                    InetAddress ipAddress = null;
                    try {
                        ipAddress = InetAddressUtils.forString(ipAddr);
                    }
                    catch (UnknownHostException e) {
                        log.warn("Could not get ipAddress for " + ipAddr);
                    }
                    if (ipAddress == null) {
                        continue;
                    }
                    if (ipToCameraMap.containsKey(ipAddress)) {
                        camera = ipToCameraMap.get(ipAddress);
                    }
                    else {
                        camera = new Camera(ipAddress);
                        ipToCameraMap.put(ipAddress, camera);
                    }
                    camera.setNumber(cameraID);
                    // The stream is identified by the agent's DMS name and IDEN_VER. The stream
                    // returned by getOrAddStream, not the argument, is the one configured below.
                    Stream stream = camera.getOrAddStream(new Stream(getDmsNameFromAgent(), IDEN_VER));
                    stream.setResolution(resolution);
                    stream.setName(cameraName);
                    stream.setRecorderPaths(recordingPaths);
                    stream.setFromVms(true);
                    // The recording directory is also registered as the retention match field; the
                    // retention run below works on drive letter and path without file name.
                    stream.addRetentionMatchField(videoFileDir);
                    stream.addRefIdentifier(getDmsRef());
                }
            catch( Exception e){
                log.error("Failed camera: " + cam, e);
            }
        }
    }
        catch( Exception e){
            log.error("Error grabbing Honeywell Cams", e);
        }
        return ipToCameraMap;
    }
    
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }
    
    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    // Reads Release Number from the 32-bit key, then from Wow6432Node, and prefixes it with "R";
    // for example, "5.1" becomes "R5.1". If both reads fail, the product version stays unset.
    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("Honeywell VMS");
        String version = null;
        try {
            version = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                    REG_KEY_32, REG_VAL_FOR_RELEASE_NUMBER);
        }
        catch (Exception e) {
            try {
                version = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE,
                        REG_KEY_64, REG_VAL_FOR_RELEASE_NUMBER);
            }
            catch (Exception e2) {
                log.error("Unable to grab version", e2);
            }
        }
        if (version != null) {
            config.setProductVersion("R" + version);
        }
        return config;
    }
    
    
    private final String videoFileType = ".dvs";
    // "(.+)" captures the whole matched text. It is protected, so a subclass can supply a
    // different pattern for the .dvs retention run.
    protected String honeywellRegex =  "(.+)";
    
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
        throws UnsupportedOperationException {
        runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, honeywellRegex, RetentionRunType.DRIVE_LETTER_AND_PATH_NO_FILENAME);
    }
    
    // Entry point for the HTTP command on the database host. A missing parameter or any exception
    // returns an empty string. Otherwise it returns manager_ReturnCameras's result, which is null
    // when that method fails.
    public String runDBQueries(HttpServletRequest request) {
        log.info("In runDBQueries");
        try {
            String serverName = request.getParameter(PARAMETER_FOR_HONEYWELL_COMMAND);
            if(serverName==null){
                return "";
            }

            return manager_ReturnCameras(serverName);
        }
        catch (Exception e) {
            log.error("Highest level catch", e);
            return "";
        }
    }
    
}
