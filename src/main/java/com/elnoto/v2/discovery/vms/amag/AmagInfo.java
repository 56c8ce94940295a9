/*
 * Discovers cameras for a Windows video management system and attaches recording details to them,
 * working in two roles over HTTP. In one role, getDeviceDataFromDms reads camera IDs from a local
 * XML config file and the archive server ID from the local database. It then asks a management
 * host, named in an ini file read at startup, for camera names, IP addresses, recorder folders and
 * the retention day goal. In the other role, MANrunDBQueries answers those /racommand requests by
 * filling a SQL template and running it on the local database. Both roles share one static, lazily
 * opened SQL connection, and non-empty query results are cached so a later empty result can fall
 * back to them.
 */
package com.elnoto.v2.discovery.vms.amag;

import com.cysalio.utils.SharedMemSql;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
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
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Two groups of Windows service names are declared for ServiceInstallStrategy; serviceNames below
 * repeats only the first group's three names.
 */
@IsInstalled(strategies={
        @Strategy(strategyClass=ServiceInstallStrategy.class, services={
            @Service(name = "SMSStreamingArchiver"),
            @Service(name = "SMSStreamingServer"),
            @Service(name = "SMSArchivedIndex")
            }
        ),
        @Strategy(strategyClass=ServiceInstallStrategy.class, services={
            @Service(name="SymNVRRecordingManager"),
            @Service(name = "SymNVRStorageManager"),
            @Service(name = "SymNVRDeviceManager")
        }
        )
    }
)
@Windows
@Default
@VMS
@ApplicationScoped
public class AmagInfo extends VmsClass {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AmagInfo.class.getName());

    // Identifier version passed with the DMS name whenever a camera stream is looked up or
    // created.
    private static final Integer IDEN_VER = 1;

    // All service names reported by getDmsServices; the critical names must be a subset passed
    // alongside them.
    private final String[] serviceNames = {
            "SMSStreamingArchiver",
            "SMSStreamingServer",
            "SMSArchivedIndex"
    };

    private final String[] critServiceNames = {
            "SMSStreamingArchiver"
    };

    // Process names returned by getConnectionProcessNames.
    private final String[] cameraProcessNames = {
            "DVShellService.exe",
    };

    // Returned by getAgentDmsName and passed as the VMS name to the retention histogram run.
    private static final String agentVmsName = "AmagVms";
    private static final String multimaxConfigFile = "C:\\Windows\\multimax.ini";
    // Static, so it is shared by every instance; set only by init and stays null if the ini file
    // has no ServerName line, in which case both URI builds get a null host.
    private static String managementServerIP;

    // Used to store and read back cached query results under fixed keys.
    @Inject
    private VmsManagementServerUtils vmsManagementServerUtils;

    @Inject
    private AmagSymmetryInfo sym;

    // Carries out the HTTP GETs to the management host.
    @Inject @SecureContext.Device
    private WebUtils webUtils;

    // Supplies the scheme and port for every /racommand URI built here.
    @Inject
    private RAConfigService configService;

    @PostConstruct
    private void init(){
        // Any read failure is only logged, leaving managementServerIP unchanged.
        try {
            //Get ManagementServer IP out of the ini file
            String iniFileContents = FileSystemUtils.ReadTextFile(multimaxConfigFile);
            // Windows line breaks become "---" so the pattern can anchor each key at the start of
            // a line within one string.
            iniFileContents = iniFileContents.replace("\r\n", "---");    //Get rid of carriage returns and replace with delim so we can search in 1 line

            //Get server name off end of line
            Pattern p = Pattern.compile("---ServerName=([\\w\\.]+)");   //Get the ServerName=..... from the file
            Matcher m = p.matcher(iniFileContents);

            //If we found it
            if(m.find()){
                managementServerIP = m.group(1);

                log.info("Management IP: "+managementServerIP,false);
            }
        } catch (Exception e) {
            log.error("Couldn't find Amag config file",e);
        }
    }


    //===========================================================//


    /**
     * The location prefix of the vms config file the camera names and IDs are stored in
     * These folders will be searched in all drives as the drives may be renamed or the hdd's for the recorders may get installed as different letters,
     * that was "Program Files" and "Program Files (x86) depending on the OS
     */
    private final String configFileLocationPrefix[] = {
            "Program Files" ,
            "Program Files (x86)"
    };

    // Folder searched beneath each prefix on every drive, together with the file name below.
    private final String configFileLocation[] = {
            "Security Management System\\DVStreamingArchiver"
    };

    private final String configFileName[] = {
            "PresentationArchiverStorage.xml"
    };

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }


    /**
     *
     * Based on config file names not dependent on computer names.
     */
    public List<String> RECgetCameraIdsFromFile(){
        File configFile = null;

        // Test systems skip the drive search and use a fixed path, even if that file does not
        // exist.
        if(BasicConfig.isTestSystem()) {    //Support for testing on a VMS where the file path is different
            configFile = new File("C:\\RACATESTSYSTEM\\PresentationArchiverStorage.xml");
        } else{
            // The result is a Set, so "first" is simply whichever file its iterator yields first.
            Set<File> filenames = FileSystemUtils.findFileOnAllDrives(configFileLocationPrefix, configFileLocation, configFileName);
            if(!filenames.isEmpty()) {
                for (Iterator<File> iterator = filenames.iterator(); iterator.hasNext(); ) {  //For each file found
                    File file = iterator.next();
                    configFile = file;  //We take the first found
                    break;  //Calling break here OK - if multiple files found including possible duplicates, could be in multiple instances so take first
                }
            }
        }
        if(configFile!=null) {
            log.info("Camera File abs path: "+configFile.getAbsolutePath(), false);
            try {
                // A failure to resolve the canonical path is ignored because this line is only
                // logged.
                log.info("Camera file location: "+configFile.getCanonicalPath(),false);
            } catch (Exception e) {
            }
        }else{
            log.info("Config file was null",false);
        }

        if(configFile!=null){
            List<String> cameraIDList = new ArrayList<>();

            String xmlContents = FileSystemUtils.ReadTextFile(configFile.getAbsolutePath());
            // Captures IDs of one to seven digits; for example, cameraId="42" adds "42", while an
            // eight-digit value is not matched at all.
            Pattern pat = Pattern.compile("cameraId=\"(\\d{1,7})\"");
            Matcher m = pat.matcher(xmlContents);

            while(m.find()){
                cameraIDList.add(m.group(1));
            }

            return cameraIDList;
        }

        return null;
    }

    /**
     * Regex to identify the Amag g4v files and extract the camera ID.
     */

    final String amagRegex = "([\\d]{1,7})-[\\d\\s\\w\\\\]+.g4v";
    final String videoFileType = ".g4v";

    // The 64-bit registry view path is tried first by getDmsConfig, then the 32-bit path below.
    private static final String WIN64KEY = "SOFTWARE\\Wow6432Node\\Group4\\multiMAX\\Version";
    private static final String WIN32KEY = "SOFTWARE\\Group4\\multiMAX\\Version";
    private static final String VALUENAME = "DVShellService";



    //===========================================================//

    /**
     * Calculates Retention Histograms for Amag Nvr Recorders by matching the video file names and paths
     * against the Amag regex to extract the camera ID.
     * @param ipToCameraMap - Map of Camera IP objects to its respective camera object.
     */
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
        // The regex is applied to both the file name and its path, as
        // RetentionRunType.FILENAME_AND_PATH requests.
        runVmsRegexHistogram(ipToCameraMap, agentVmsName, videoFileType, amagRegex, RetentionRunType.FILENAME_AND_PATH);
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
        // Only on one fixed host name, this block runs diagnostic commands and a sys database
        // query and only logs their output. It does not affect the map returned.
        if(BasicConfig.getHostName().equals("db-host.example")) {
            initConnection();

            // initConnection may leave the connection null after five failed attempts; the sys
            // query below then fails and is caught and logged.
            if(ManagerOrRecorderConnection == null){
                log.info("No connection to manager or recorder");
            }else{
                log.info("Connected to manager or recorder");
            }

            try {
                log.info("EXEC SQLCMD RESULTS: "+Executor.Exec("sqlcmd -L"));
            } catch (Exception e) {
                log.error("Issues with Amag Sql query", e);
            }

            try {
                log.info("EXEC sc query RESULTS: "+Executor.Exec("sc \\\\"+BasicConfig.getHostName()+" query"));
            } catch (Exception e) {
                log.error("Issues with Amag Sql query", e);
            }

            try {
                log.info("SYS QUERY: " + VmsManagementServerUtils.convertResultSetToString(ManagerOrRecorderConnection.runQuery("SELECT name FROM [DBNAME]databases", "sys")));
            } catch (Exception e) {
                log.error("Issues with Amag Sql query", e);
            }
        }else {
            log.info("NOT MANAGER, WONT RUN");
        }

        // The timer named "AMAG" is printed after both management queries finish.
        RuntimeService runtimeService = new RuntimeService();
        runtimeService.startTimer("AMAG");

        // A Set, so folders repeated across rows collapse to one path shared by every stream.
        Set<String> recorderPaths = new HashSet<String>();
        Long retentionDayGoal = null;
        try{
            // Failure here is not fatal: cameras are still processed, with empty recorder paths
            // and a null retention goal.
            List<HashMap<String,String>> recorderInfo = RECqueryManagerForAssortedInfo();
            if (recorderInfo != null && !recorderInfo.isEmpty()) {
                for (HashMap<String,String> row : recorderInfo ) {
                    String driveLetter = row.get("FolderName");
                    recorderPaths.add(driveLetter);
                }
                // Only the first row's purge days are used as the retention goal for all cameras.
                retentionDayGoal = FormatUtils.parseLong(recorderInfo.get(0).get("DaysTillScheduledPurge"));
            }
        } catch (Exception e){
            log.error("Exception grabbing retention goal or recorder path",e);
        }

        try {
            List<HashMap<String, String>> cameraQueryResult;
            // Attempt to query the management server and cache the result
            try {
                cameraQueryResult = RECqueryManagerForCameraNames();
                // Null or empty means the query failed or there were no cameras; the last good
                // result is then read from the cache, and that may be null too.
                if (cameraQueryResult != null && !cameraQueryResult.isEmpty()) {
                    vmsManagementServerUtils.setCachedQuery(cameraQueryResult, "AMAG_CAM_QUERY"); //Cache this info when we have recent good values
                } else {    //Can't get the cameras, retrieve from cache.
                    cameraQueryResult = vmsManagementServerUtils.getCachedQuery("AMAG_CAM_QUERY");
                    log.info("Grabbing cameras from cache");
                    log.info("Grabbing cameras from cache");

                }
            } catch (HttpHostConnectException e) {
                // If this exception reaches here, the map is returned as given, with no cache
                // fallback and no camera updates.
                String errorMessage = "Cannot connect to Genetec Manager " + managementServerIP;
                log.error(errorMessage, e);
                log.error("Manager Ping Result: " + Executor.Exec("ping -n 2 " + managementServerIP));

                //Manager unreachable, return the map unchanged
                return ipToCameraMap;
            }

            runtimeService.printTime("AMAG", "After Queries");


            //------------------------------------------------------------//
            if(cameraQueryResult!=null){ //If we have non null results for the query
                // Each row is handled in its own try block, so one bad row is logged and the loop
                // continues.
                for(HashMap<String,String> cameraHash: cameraQueryResult){  //For each camera object
                    try{
                        if(cameraHash.isEmpty()){
                            log.info("Empty Amag cam");
                            continue;
                        }

                        InetAddress ipAddr = null;

                        try {
                            // A missing or unparsable IPAddr leaves ipAddr null, and that row is
                            // skipped below.
                            ipAddr = InetAddressUtils.forString(cameraHash.get("IPAddr"));
                        } catch (UnknownHostException e) {
                            log.warn("Could not get InetAddress");
                        }

                        String dvCameraID = cameraHash.get("DvCameraID");
                        String streamName = cameraHash.get("DisplayText");

                        if(ipAddr == null){
                            log.info("Camera had no IP: " + streamName);
                            continue;
                        }

                        Camera camera = null;
                        // Cameras are keyed by IP. Two rows with the same IP update one camera,
                        // and its number ends up as the last row's DvCameraID.
                        if (ipToCameraMap.containsKey(ipAddr)) {  //If camera exists in previous DMS.
                            camera = ipToCameraMap.get(ipAddr);
                        } else {  //If this is a new camera
                            camera = new Camera(ipAddr);
                            ipToCameraMap.put(ipAddr,camera);
                        }
                        camera.setNumber(FormatUtils.parseInteger(dvCameraID));

                        Stream stream = camera.getOrAddStream(new Stream(getDmsNameFromAgent(),IDEN_VER));
                        stream.setName(streamName);
                        // The DvCameraID string becomes the value that retention matching for this
                        // stream uses.
                        stream.addRetentionMatchField(dvCameraID);
                        stream.setRecorderPaths(recorderPaths);
                        stream.setRetentionDayGoal(retentionDayGoal);
                        stream.setFromVms(true);
                        stream.addRefIdentifier(getDmsRef());
                    }catch(Exception ex){
                        log.error("Amag camera exceptioned: "+GsonUtils.getBasicGson().toJson(cameraHash),ex);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Exception in the Amag General Stuff", e);
        }
        return ipToCameraMap;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem vmsConf = new DmsConfigItem();
        vmsConf.setProductName("Amag NVR");
        // If the 64-bit key lookup throws, the 32-bit key is tried; if both throw, the product
        // version is left unset.
        try {
            //Get from 64
            vmsConf.setProductVersion(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, WIN64KEY, VALUENAME));
        } catch (Exception e) {
            try {
                //Get from 32
                vmsConf.setProductVersion(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, WIN32KEY, VALUENAME));
            } catch (Exception e1) { //If can't find for either 64 or 32 bit OS
                //Do nothing - basically return blank version
            }
        }
        return vmsConf;
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Passes the full and critical name lists to the shared helper in VmsClass.
        return getDmsServicesByName(serviceNames, critServiceNames);
    }


    /**
     * Query consts
     */
    private final String PARAMETER_FOR_CAMERA_LIST = "CAMERALIST";
    private final String PARAMETER_FOR_ARCHIVE_SERVER_ID = "ARCHIVESERVERID";
    // Joins camera IDs in the URI; for example, IDs 12 and 345 are sent as "12x345". It is safe
    // only because IDs are digits.
    private final String CAMERA_SPLIT_CHARACTER = "x";

    // Two minutes converted to milliseconds, 120000, used as the GET timeout for both management
    // queries.
    private static final Integer DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS = (int)TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    // Marks where MANrunDBQueries substitutes either the parenthesized ID list or the bare archive
    // server ID.
    private static final String DB_PLACEHOLDER = "(---)";

    // With cameras 12 and 345 the placeholder is replaced by "(12,345)", giving "... in
    // (12,345);". The left join keeps cameras that have no IPAddress property, with IPAddr null.
    private static final String CAMERA_QUERY = "SELECT DVCameraTable.DisplayText, DVCameraTable.DvCameraID,  DVCameraTable.CompanyID, DVCameraTable.ServerID, DVCameraTable.CameraNumber,  IpAddrTable.PropertyString as 'IPAddr'  "
            + "FROM [DBNAME]DVCameraTable "
            + "\tLEFT OUTER JOIN (SELECT * FROM [DBNAME]DVCameraPropertiesTable WHERE PropertyName = 'IPAddress') AS IPAddrTable ON ([DBNAME]DVCameraTable.DvCameraID = IPAddrTable.DvCameraID) "
            + "\tWHERE "
            + "DVCameraTable.DVCameraID in " +  DB_PLACEHOLDER  +";";

    // With archive server ID 3, the placeholder is replaced without parentheses, giving "...
    // ArchiveServerId = 3;".
    private static final String QUERY_ASSORTED_INFO = "SELECT FolderNamesTable.ArchiveServerId, FolderName, DaysTillScheduledPurge "
            + "FROM [DBNAME]FolderNamesTable "
            + "LEFT JOIN [DBNAME]ArchiveServerTable ON [DBNAME]FolderNamesTable.ArchiveServerId = [DBNAME]ArchiveServerTable.ArchiveServerId "
            + "WHERE FolderNamesTable.ArchiveServerId = "+DB_PLACEHOLDER+";";


    // Returns null when the config file has no cameras, when the response cannot be parsed, or on
    // any I/O failure. The caller treats null as a signal to use the cache.
    private List<HashMap<String,String>> RECqueryManagerForCameraNames() throws HttpHostConnectException{
        StringBuilder cameraList = new StringBuilder();

        List<String> camList = RECgetCameraIdsFromFile();

        if (camList == null || camList.isEmpty()){
            log.info("No cameras in the config file");
            return null;
        }

        // The separator goes only between IDs, so there is never a leading or trailing "x".
        for(int k = 0; k<camList.size(); k++){
            cameraList.append(camList.get(k));
            if(k<camList.size()-1){
                cameraList.append(CAMERA_SPLIT_CHARACTER);
            }
        }

        String jsonText = null;

        Long t1 = System.currentTimeMillis();     // Capture time before initiating query

        URI url = null;
        try {
            url = new URIBuilder()
                    .setScheme(configService.getScheme())
                    .setHost(managementServerIP)
                    .setPort(configService.getPort())
                    .setPath("/racommand")
                    .setCustomQuery("COMMAND=AMAG&" + PARAMETER_FOR_CAMERA_LIST + "="+cameraList.toString())
                    .build();
        } catch (URISyntaxException e) {
            log.error("Could not build URI to server",e);
        }

        log.info("Url: "+url);
        try {
            log.info("Querying DB url: " + url);

            // Reads the whole response body as a string; the manager side returns "" or a
            // serialized result set.
            jsonText = IOUtils.toString(
                    webUtils.httpGet(url, DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS)
                            .getEntity().getContent()
            );

            //If successful, parse jsonString and return
            List<HashMap<String,String>> result = VmsManagementServerUtils.convertStringToResultSet(jsonText);
            if(result!=null){
                return result;
            }
            log.info("Oh it wasn't enough: "+jsonText);
            jsonText = null;
        } catch(SocketTimeoutException e) {
            // Elapsed wall time in seconds; a full timeout logs about 120.000000 secs.
            double secsTaken = ((double) (System.currentTimeMillis() - t1)) / 1e3;
            log.info(String.format("DB Grab GET timed out (socket timeout) after %f secs - %s", secsTaken, url));
        } catch(HttpHostConnectException e) {
            log.error("http host exception in query manager for db name", e);
            double secsTaken = ((double) (System.currentTimeMillis() - t1)) / 1e3;
            log.info(String.format("DB Grab GET HttpHostConnectException after %f secs - %s", secsTaken, url));
        }catch(IOException ex){
            log.error("IOException",ex);
        }
        return null;
    }

    // Needs the local archive server ID first; without it no request is sent and null is returned.
    private List<HashMap<String,String>> RECqueryManagerForAssortedInfo() throws HttpHostConnectException{
        String jsonText = null;

        Integer archiveServerId = RECgetArchiverServerId();
        log.info("ArchiveServerId: "+archiveServerId,false);
        if(archiveServerId==null){
            return null;
        }

        Long t1 = System.currentTimeMillis();     // Capture time before initiating query
        URI url = null;
        try {
            url = new URIBuilder()
                    .setScheme(configService.getScheme())
                    .setHost(managementServerIP)
                    .setPort(configService.getPort())
                    .setPath("/racommand")
                    .setCustomQuery("COMMAND=AMAG&" + PARAMETER_FOR_ARCHIVE_SERVER_ID + "="+archiveServerId)
                    .build();
        } catch (URISyntaxException e) {
            log.error("Could not build URI to server",e);
        }

        log.info("Url: "+url);
        try {
            log.info("Querying DB url: " + url);

            jsonText = IOUtils.toString(
                    webUtils.httpGet(url, DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS)
                            .getEntity().getContent()
            );

            //If successful, parse jsonString and return
            List<HashMap<String,String>> result = VmsManagementServerUtils.convertStringToResultSet(jsonText);
            if(result!=null){
                return result;
            }
            log.info("Oh it wasn't enough: "+jsonText);
            jsonText = null;

        } catch(SocketTimeoutException e) {
            double secsTaken = ((double) (System.currentTimeMillis() - t1)) / 1e3;
            log.info(String.format("DB Grab GET timed out (socket timeout) after %f secs - %s", secsTaken, url));
        } catch(HttpHostConnectException e) {
            log.error("http host exception in query manager for db name", e);
            double secsTaken = ((double) (System.currentTimeMillis() - t1)) / 1e3;
            log.info(String.format("DB Grab GET HttpHostConnectException after %f secs - %s", secsTaken, url));
        }catch(IOException ex){
            log.error("IOException",ex);
        }

        return null;
    }

    //Run the requested query and return its result as a string
    public synchronized String MANrunDBQueries(final HttpServletRequest request){
        log.info("IN RUNNING QUERY");
        initConnection();

        String queryToRun = null;

        if(ManagerOrRecorderConnection == null){
            log.info("No connection to manager or recorder");
            return "";
        }else{
            log.info("Connected to manager or recorder");
        }

        //If this is a camera query
        String cameraList = request.getParameter(PARAMETER_FOR_CAMERA_LIST);
        if(cameraList!=null){
            log.info("Runing Cam query for cameras: "+cameraList);

            // Example: "12x345" splits into ["12","345"]; an empty parameter splits into [""],
            // which fails the digit check below.
            List<String> camerasIdList = Arrays.asList(cameraList.split(CAMERA_SPLIT_CHARACTER));

            //Convert cam list to query formatted list
            StringBuilder cameraListForQuery = new StringBuilder();
            if(camerasIdList==null || camerasIdList.isEmpty()){
                log.info("No cameras");
                return null;
            }
            //Only numeric camera ids may go into the query
            for(String cameraId : camerasIdList){
                if(!cameraId.matches("\\d+")){
                    log.info("Invalid camera id: "+cameraId);
                    return "";
                }
            }
            cameraListForQuery.append("(");
            for(int k =0;k<camerasIdList.size();k++){
                cameraListForQuery.append(camerasIdList.get(k));
                if(k<camerasIdList.size()-1){
                    cameraListForQuery.append(",");
                }
            }

            cameraListForQuery.append(")");

            // The placeholder includes its own parentheses, so the whole "(---)" is replaced by
            // the built "(...)" list.
            queryToRun = CAMERA_QUERY.replace(DB_PLACEHOLDER,cameraListForQuery.toString());
        }
        //---------------//
        //If query for assorted elements
        String archiveServerId = request.getParameter(PARAMETER_FOR_ARCHIVE_SERVER_ID);
        // If both parameters are present, this assignment replaces the camera query, so only the
        // archive query runs.
        if(archiveServerId!=null){
            log.info("Running query for Archive Server ID: "+archiveServerId);
            //Only a numeric archive server id may go into the query
            if(!archiveServerId.matches("-?\\d+")){
                log.info("Invalid archive server id: "+archiveServerId);
                return "";
            }
            queryToRun = QUERY_ASSORTED_INFO.replace(DB_PLACEHOLDER,archiveServerId);
        }

        //---------------//
        //Run query
        log.info("Query: "+queryToRun);
        try {
            // Both built queries are run against the "multiMAX" database, and the rows are
            // serialized for the HTTP response.
            return VmsManagementServerUtils.convertResultSetToString(ManagerOrRecorderConnection.runQuery(queryToRun ,"multiMAX"));
        } catch (Exception e) {
            log.error("Issues with Amag Sql query", e);
        }

        return "";
    }
    //=============//
    //Fields for DB Connection, synchronized all time and init when needed, the manager / recorder DB connection
    private static SharedMemSql ManagerOrRecorderConnection = null;

    // Counts connection attempts across all calls and is never reset. After five failures the
    // connection stays null for the life of the class.
    private static int SqlServerAttempts = 0;
    // Opens the connection only if none exists and attempts remain. For example, a success on the
    // third try leaves the counter at 3.
    private synchronized void initConnection(){
        if(ManagerOrRecorderConnection == null && SqlServerAttempts < 5){
            SqlServerAttempts++;
            try {
                ManagerOrRecorderConnection = new SharedMemSql(BasicConfig.getHostName());
                log.debug("Connected to instance so we're done");
            } catch (SharedMemSql.CantConnectToSqlServer ex) {
                log.error("Couldn't connect to : instance",ex);
            }
        }
    }
    // Returns the first row's ArchiveServerID, or null on any failure. This includes having no
    // connection, because calling runQuery on a null connection throws and is caught below.
    private synchronized Integer RECgetArchiverServerId(){
        initConnection();

        try {
            // DISTINCT may return several IDs; only the first row is used.
            List<HashMap<String,String>> result = ManagerOrRecorderConnection.runQuery("SELECT DISTINCT ArchiveServerID FROM [DBNAME]VideoIndexTable","multiMAXVideo");
            if(result!=null && !result.isEmpty()){
                vmsManagementServerUtils.setCachedQuery(result,"AMAG_ARCHIVE_SERVER_RESULT");
            }else{
                // The cache holds the last non-empty result; if it is also null or empty, get(0)
                // throws and null is returned.
                result = vmsManagementServerUtils.getCachedQuery("AMAG_ARCHIVE_SERVER_RESULT");
            }

            return FormatUtils.parseInteger(result.get(0).get("ArchiveServerID"));
        } catch (Exception e) {
            log.error("Error getting local archiver ID on recorder",e);
        }
        return null;
    }
}
