/*
 * Discovers the cameras that a Windows-installed VMS records by reading two of its SQLite database
 * files from disk, then merges them into the caller's map of cameras keyed by IP address. init
 * picks the file locations when the bean is created, and getDeviceDataFromDms relies on those
 * static fields being set. It reads the video index database first, for retention limits, the
 * device ids that have recorded video and the recording drive letters. It then reads the device
 * database and attaches to each camera a stream that carries those values. Service names, process
 * names, product config and a filename regex for retention histograms are handed to the VmsClass
 * base methods.
 */
package com.elnoto.v2.discovery.vms.amag;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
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
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@IsInstalled(strategyClass = ServiceInstallStrategy.class,
            
            services = {@Service (
                    name="SymNVRRecordingManager"
                  

                        ),
                        @Service (
                                name="SymNVRStorageManager"
                              
        
                                    ),
                        @Service (
                                name="SymNVRDeviceManager"
                              
        
                                    )
            }
)
@Windows
@Default
@VMS
@ApplicationScoped
public class AmagSymmetryInfo extends VmsClass {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AmagSymmetryInfo.class.getName());

    // Identity version passed to every Stream this class creates.
    private static final Integer IDEN_VER = 1;
    
    // Passed with critServiceNames to getDmsServicesByName, which builds the service list reported
    // by getDmsServices.
    private final String [] serviceNames = {
            "SymNVRRecordingManager",
            "SymNVRStorageManager",
            "SymNVRDeviceManager"};
    
    private final String [] critServiceNames = {"SymNVRRecordingManager"};
    
    private final String [] cameraProcessNames = {"RecordingManager.exe"};
    
    // Returned by getAgentDmsName and also used as the agent name for the retention histogram run.
    private final static String agentVmsName = "AmagVms";
    
    // Static and assigned only in init, so getDeviceDataFromDms must not run before the bean's
    // PostConstruct has completed.
    private static File deviceDbLocation = null;
    
    private static File videoIndexDbLocation = null;
    
    // The debug loop in getDeviceDataFromDms reads columns 1 to 9 by index, so this table needs at
    // least nine columns or the whole camera pass ends in its catch.
    private static final String CAMERA_QUERY = "SELECT * FROM Device";
    
    // Rows are key/value pairs; only the two retention keys are read from them.
    private static final String RETENTION_GOAL_QUERY = "SELECT * FROM key_value_store";
    
    private static final String PATH_QUERY = "SELECT path FROM Repository";
    
    // An empty result leaves the id set empty, which turns off the recording filter applied to the
    // device rows.
    private static final String RECORDING_DEVICE_ID_QUERY = "SELECT DISTINCT deviceid FROM VideoIndex";
    
    @PostConstruct
    private void init() {
        
        deviceDbLocation = new File("C:\\ProgramData\\Symmetry\\NVR\\data\\device.db");
        // On a test system the default location is replaced, not used as a fallback.
        if (BasicConfig.isTestSystem()) {
            deviceDbLocation = new File("C:/RACATESTSYSTEM/device.db");
        }
        videoIndexDbLocation = new File("C:\\ProgramData\\Symmetry\\NVR\\data\\VideoIndex.db");
        if (BasicConfig.isTestSystem()) {
            videoIndexDbLocation = new File("C:/RACATESTSYSTEM/VideoIndex.db");
        }
        
        log.info("DbLocation: " + deviceDbLocation.getAbsolutePath());
        log.info("DbExits: " + deviceDbLocation.exists());
        log.info("VidDbLocation: " + videoIndexDbLocation.getAbsolutePath());
        log.info("VidDbExits: " + videoIndexDbLocation.exists());
    }
    
    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }
    
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToDeviceMap) {
        
        // If opening fails this is null, and each of the three query blocks below then throws
        // inside its try and only logs, leaving a null retention goal, an empty id set and no
        // recorder paths.
        Connection videoFileDbConnection = openDbFile(videoIndexDbLocation);
        
        PreparedStatement retentionStatement = null;
        ResultSet retentionRes = null;
        // Stays null whenever the key/value query or its parsing fails, and that null is then
        // written to every stream.
        Long retentionDayGoal = null;
        try {
            retentionStatement = videoFileDbConnection.prepareStatement(RETENTION_GOAL_QUERY);
            retentionRes = retentionStatement.executeQuery();
            Map<String, String> keyValPairs = new HashMap<>();
            while (retentionRes.next()) {
                String key = retentionRes.getString("key");
                String value = retentionRes.getString("value");
                keyValPairs.put(key, value);
            }
            // A missing key gives null here; parseInt then throws, and the empty catch leaves that
            // limit null.
            String absoluteMax = keyValPairs.get("absolute_max_days_of_video");
            String minDaysOfStandard = keyValPairs.get("min_days_of_standard_video");
            Integer absMaxLong = null;
            try {
                absMaxLong = Integer.parseInt(absoluteMax);
            } catch (Exception ex) {}
            Integer minDays = null;
            try {
                minDays = Integer.parseInt(minDaysOfStandard);;
            } catch (Exception ex) {}
            // Both limits go to GeneralUtils.nullSafeReturnBiggerInt; if it returns null, intValue
            // throws and the outer catch leaves the goal null.
            retentionDayGoal = new Long(GeneralUtils.nullSafeReturnBiggerInt(absMaxLong, minDays).intValue());
        } catch (Exception e) {
            log.error("Errored on retention goal", e);
        } finally {
            try {
                retentionRes.close();
            } catch (Exception e) {}
            try {
                retentionStatement.close();
            } catch (Exception e) {}
        }
        
        // Filled from the video index; it stays empty if that query fails.
        Set<Integer> setOfDeviceIDsForRecording = new HashSet<>();
        PreparedStatement deviceIdStatement = null;
        ResultSet deviceIdRes = null;
        try {
            deviceIdStatement = videoFileDbConnection.prepareStatement(RECORDING_DEVICE_ID_QUERY);
            deviceIdRes = deviceIdStatement.executeQuery();
            while (deviceIdRes.next()) {
                Integer deviceId = deviceIdRes.getInt("deviceId");
                setOfDeviceIDsForRecording.add(deviceId);
            }
        } catch (Exception e) {
            log.error("Error grabbing camera deviceIds from recording DB", e);
        } finally {
            try {
                deviceIdRes.close();
            } catch (Exception e) {}
            try {
                deviceIdStatement.close();
            } catch (Exception e) {}
        }
        
        PreparedStatement pathStatement = null;
        ResultSet pathRes = null;
        Set<String> recorderPaths = new HashSet<>();
        try {
            pathStatement = videoFileDbConnection.prepareStatement(PATH_QUERY);
            pathRes = pathStatement.executeQuery();
            int count = 0;
            while (pathRes.next()) {
                count++;
                String path = pathRes.getString("path");
                // Keeps only the drive letter, e.g. a path "D:\Video\Repo1" becomes "D:", and the
                // set collapses repositories on the same drive; an empty path throws and ends the
                // loop through the catch.
                recorderPaths.add(path.charAt(0) + ":");
            }
            log.info("Number of entries in video recording path: " + count);
        } catch (Exception e) {
            log.error("Errored on grabbing paths goal", e);
        } finally {
            try {
                // The video index connection is closed here because the path query is its last
                // use.
                videoFileDbConnection.close();
            } catch (Exception e) {}
            try {
                pathRes.close();
            } catch (Exception e) {}
            try {
                pathStatement.close();
            } catch (Exception e) {}
        }
        
        
        // The device database gets a separate connection, opened only after the video index work
        // is done.
        Connection deviceDbConnection = openDbFile(deviceDbLocation);
        PreparedStatement cameraStatement = null;
        ResultSet cameraRes = null;
        try {
            cameraStatement = deviceDbConnection.prepareStatement(CAMERA_QUERY);
            cameraRes = cameraStatement.executeQuery();
            
            int cameraCount = 0;
            String queryResultsDebugString = "";
            
            while (cameraRes.next()) {
                cameraCount++;
                String streamName = cameraRes.getString("deviceName");
                Integer streamNumber = cameraRes.getInt("deviceId");
                
                // Builds one debug line per row from its first nine columns; String.valueOf turns
                // SQL NULLs into "null", and newlines are stripped so each row stays on one line.
                for (int i = 1; i <= 9; i++) {
                    if (i > 1) {
                        queryResultsDebugString = queryResultsDebugString +  ", ";
                    }
                    String columnValue = cameraRes.getString(i);
                    queryResultsDebugString = queryResultsDebugString + String.valueOf(columnValue).replace("\n", "");
                }
                queryResultsDebugString = queryResultsDebugString + '\n';
                
                // The camera's IP address is taken from the device row's url column.
                String ipAddr = ParseTools.grabIpAddress(cameraRes.getString("url"));
                
                // With recorded ids {3, 5}, device 4 is skipped and an error event is raised; if
                // the set is empty, every device passes.
                if (!setOfDeviceIDsForRecording.isEmpty() && !setOfDeviceIDsForRecording.contains(streamNumber)) {
                    log.info("Skipping a camera because its not in the recording table: " + streamNumber + " - " + streamName + " " + ipAddr);
                    RockonTracker.addEvent(new Events("Amag VMS stream not recording here", "480178903213", "error", "Stream " + streamNumber + " - " + streamName + " " + ipAddr));
                    continue;
                }
                
                Camera camera = null;
                InetAddress ipAddress;
                try {
                    // A device whose address cannot be resolved is skipped without creating a
                    // camera or event.
                    ipAddress = InetAddressUtils.forString(ipAddr);
                } catch (UnknownHostException e) {
                    log.error("Could not get address for " + ipAddr);
                    continue;
                }
                // Reuses a camera already in the map so this VMS's stream joins data gathered for
                // the same address elsewhere.
                if (ipToDeviceMap.containsKey(ipAddress)) {
                    camera = ipToDeviceMap.get(ipAddress);
                } else {
                    camera = new Camera(ipAddress);
                    ipToDeviceMap.put(ipAddress, camera);
                }
                
                // The stream returned by getOrAddStream, not the argument, is the one updated
                // below, so every setting is written onto whichever stream the camera holds.
                Stream stream = camera.getOrAddStream(new Stream(streamNumber, getDmsNameFromAgent(), IDEN_VER.intValue()));
                stream.setEnabledInVms(true);
                stream.setRetentionDayGoal(retentionDayGoal);
                stream.setRecorderPaths(recorderPaths);
                // The device id as text, e.g. 12 becomes "12", is the value the leading digits
                // captured by amagRegex are matched against.
                stream.addRetentionMatchField(streamNumber + "");
                stream.setName(streamName);
                stream.setFromVms(true);
                
                stream.addRefIdentifier(getDmsRef());
                
            }
            // Logged once after the loop, so a failure partway through loses the whole debug text.
            log.info("Debug db query: " + queryResultsDebugString);
            log.info("How many cameras from Amag: " + cameraCount);
        } catch (Exception e) {
            log.error("Errored on deviceDB", e);
        } finally {
            try {
                deviceDbConnection.close();
            } catch (Exception e) {}
            try {
                cameraRes.close();
            } catch (Exception e) {}
            try {
                cameraStatement.close();
            } catch (Exception e) {}
        }

        // Returns the same map the caller passed in, now holding the added or updated cameras.
        return ipToDeviceMap;
    }

    /**
     * Returns connection to passed in database file.
     * 
     * @param dbFile file of database to connect to
     * @return Connection object that represents connection to database
     */
    private Connection openDbFile(File dbFile) {
        
        // Registers the SQLite driver; a failure is ignored here and surfaces as a logged
        // getConnection error below.
        try{Class.forName("org.sqlite.JDBC");}catch(Throwable t){}

        Connection connection = null;
        try
        {
          // create a database connection 
            
          connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getCanonicalPath());
            
        }
        catch(Exception ex)
        {
            log.error("", ex);
        }
        // Null when the connection failed, so callers must handle a null connection.
        return connection;
        
    }
    
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public String[] getConnectionProcessNames() {
        // Names of the process that holds the camera connections.
        return cameraProcessNames;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem vmsConf = new DmsConfigItem();
        vmsConf.setProductName("Amag Symmetry NVR");
        return vmsConf;
    }

    // Captures one to seven leading digits before a hyphen, e.g. "45-seg001.g4v" yields 45, which
    // lines up with the match field set from the device id.
    final String amagRegex = "([\\d]{1,7})-[\\d\\s\\w\\\\]+.g4v";
    final String videoFileType = ".g4v";


    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
            throws UnsupportedOperationException {
        // The regex, file extension and agent name go to the base runVmsRegexHistogram, which
        // works out the histograms for the cameras in the map.
        runVmsRegexHistogram(ipToCameraMap, agentVmsName, videoFileType, amagRegex, RetentionRunType.FILENAME_AND_PATH);
    }
}
