/*
 * Reads camera and recording-file data from the local Video Insight SQL Server database,
 * InsightEnt, and merges it into the shared camera map keyed by IP address. getVISqlConnection
 * tries integrated Windows login first and then configured credentials; getDeviceDataFromDms and
 * populateHistLookup each open their own connection through it. getDeviceDataFromDms creates or
 * reuses a Camera per address and adds one stream per CameraID, storing that ID as the stream
 * number. calculateRetentionHistogramsPerCamera uses those numbers to attach VideoFiles paths to
 * streams before running the base-class regex histogram. Product name and version come from the
 * uninstall registry entry and are cached in fields.
 */
package com.elnoto.v2.discovery.vms;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FormatUtils;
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
    @Service(name = "VIEntService")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class VideoInsight extends VmsClass {

    private static Logger log = Logger.getLogger(VideoInsight.class.getName());

    // Passed with the string identifier to each Stream built in getDeviceDataFromDms.
    private static final Integer IDEN_VER = 1;

    private static final String agentVmsName = "VideoInsight";

    // The column aliases are the names read with getString in getDeviceDataFromDms, so renaming an
    // alias means changing that read too. The retentionHours value comes from the ProxyPWD column.
    private static final String queryCameraInfo
            = "select cameras.CameraName as streamName, "
            + "    cameras.RecordingFrameRate as fpsRaw, "
            + "    cameras.IPAddress as ipAddress,  "
            + "    cameras.Active as enabled, "
            + "    cameras.CameraID as streamId, "
            + "    cameras.ServerID as serverId, "
            + "    cameras.CameraNumber as inputNum, "
            + "    cameras.ProxyPWD as retentionHours, "
            + "    cameras.RecordingLocalDataPath as recordingPath, "
            + "    cameras.IPUseCameraMD as cameraMotionDetectEnabled "
            + "from InsightEnt.dbo.Cameras as cameras";

    // Links each recorded file path to a CameraID, which populateHistLookup matches against stream
    // numbers.
    private static final String queryVideoFileList
            = "select FileName as filePath, "
            + "    cameraID as streamId "
            + "from InsightEnt.dbo.VideoFiles as videoFiles";

    //uninstall entry under Wow6432Node, tried first; then the plain location
    private static final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IP Enterprise";
    private static final String REG_KEY_32 = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IP Enterprise";

    private static final String PROGRAM_NAME_VAL = "DisplayName";
    private static final String PROGRAM_VERSION_VAL = "DisplayVersion";

    // Used to report the install as Windows services; VIEntService is also the service whose
    // presence @IsInstalled checks.
    private final String[] serviceNames = {"VIEntService"};
    private final String[] critServiceNames = {"VIEntService"};

    //for addition to discovery
    private final String[] cameraProcessNames = {"IPEntService.exe"};

    // Cached after the first getDmsConfig call. vmsName falls back to "Video Insight" when both
    // registry reads fail, while vmsVersion stays null and is retried on the next call.
    protected String vmsName = null;
    protected String vmsVersion = null;

    @Inject
    private RAConfigService configService;

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return this.getDmsServicesByName(serviceNames, critServiceNames);
    }

    // Returns null when both login attempts fail, and callers must handle that. A failed driver
    // load is logged, but the connection attempts still run.
    private Connection getVISqlConnection() {
        log.debug("<<<<Load jdbc driver class>>>>");
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");

        } catch (ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }

        Connection conn = null;
        // Targets the default SQL Server instance on this machine with integrated Windows
        // authentication.
        String url = "jdbc:jtds:sqlserver://localhost;instance=MSSQLSERVER;integratedSecurity=sspi";

        //Try two modes of sql login - sspi and provided user.
        try {
            conn = DriverManager.getConnection(url);
        } catch (SQLException ex) {
            log.debug("<<<<Exception Logging in with default SSPI>>>> " + ex.getMessage());
            try {
                // The fallback uses the VMS login and plain password held by RAConfigService, with
                // the same URL.
                conn = DriverManager.getConnection(url, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
            } catch (SQLException ex2) {
                log.debug("<<<<Exception Logging in with provided login>>>> " + ex2.getMessage());
            }
        }
        if (conn == null) {
            log.debug("Error logging into SQL");
        } else {
            log.debug("Successfully logged into SQL server");
        }

        return conn;
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {

        // With a null connection, createStatement throws a NullPointerException. The generic catch
        // logs it and the map comes back unchanged.
        Connection conn = getVISqlConnection();
        try (Connection c = conn;
                //go getting info from our open sql
                Statement stmt = c.createStatement();
                ResultSet cameraInfoResults = stmt.executeQuery(queryCameraInfo)) {

            while (cameraInfoResults.next()) {
                String streamName = FormatUtils.attemptTrim(cameraInfoResults.getString("streamName"));
                String ipAddr = FormatUtils.attemptTrim(cameraInfoResults.getString("ipAddress"));
                Double fpsRaw = FormatUtils.parseDouble(cameraInfoResults.getString("fpsRaw"));
                // True only when the column parses to exactly 1; null, non-numeric or any other
                // number gives false.
                Boolean enabled = Integer.valueOf(1).equals(FormatUtils.parseInteger(cameraInfoResults.getString("enabled")));
                Integer inputNum = FormatUtils.parseInteger(cameraInfoResults.getString("inputNum"));

                Integer streamId = FormatUtils.parseInteger(cameraInfoResults.getString("streamId"));

                Long retentionHours = FormatUtils.parseLong(cameraInfoResults.getString("retentionHours"));
                Long serverId = FormatUtils.parseLong(cameraInfoResults.getString("serverId"));
                String recordingPath = FormatUtils.attemptTrim(cameraInfoResults.getString("recordingPath"));
                Boolean useCameraMotionDetect = Integer.valueOf(1).equals(FormatUtils.parseInteger(cameraInfoResults.getString("cameraMotionDetectEnabled")));

                //rows with server id 0 are skipped
                if (serverId == null || serverId != 0) {
                    //raw frame rate is stored in millionths
                    Double fps = null;
                    if (fpsRaw != null) {
                        // For example, a stored 30000000 becomes 30.0 frames per second.
                        fps = fpsRaw / 1000000;
                    }
                    if (retentionHours != null) {
                        // Values of 999 or more and negative values become NO_RETENTION; for
                        // example, 720 is kept while 999 or -1 is replaced.
                        if (retentionHours >= 999 || retentionHours < 0) {
                            retentionHours = VmsClass.NO_RETENTION;
                        }
                    }
                    // A blank path becomes null, so the stream gets a null path set instead of a
                    // set holding an empty string.
                    if (recordingPath != null && recordingPath.trim().length() == 0) {
                        recordingPath = null;
                    }
                    Set<String> recordingPathSet = null;
                    if (recordingPath != null) {
                        recordingPathSet = new HashSet<>();
                        recordingPathSet.add(recordingPath);
                    }

                    //attempt to find our camera by IP
                    Camera camera = null;

                    InetAddress ipAddress;

                    try {
                        // Rows whose address cannot be resolved are logged and skipped.
                        ipAddress = com.elnoto.utils.InetAddressUtils.forString(ipAddr);
                    } catch (UnknownHostException ex) {
                        log.error("Could not get address for " + ipAddr);
                        continue;
                    }

                    //camera has already been recorded
                    if (ipToCameraMap.containsKey(ipAddress)) {
                        camera = ipToCameraMap.get(ipAddress);

                    } else {
                        camera = new Camera(ipAddress);
                        ipToCameraMap.put(ipAddress, camera);
                        // The address is set explicitly only on cameras created here; existing
                        // cameras keep theirs.
                        camera.setIpAddr(ipAddress);
                    }

                    //stream section
                    String streamIdentifier = streamId + "_" + getDmsNameFromAgent();

                    //build a stream
                    Stream stream = camera.getOrAddStream(new Stream(IDEN_VER, streamIdentifier));
                    // The stream was keyed by IDEN_VER and the CameraID joined to the agent's DMS
                    // name, so CameraID 12 gives "12_" plus that name. A null CameraID yields the
                    // text "null" in the identifier.
                    stream.setVmsName(this.getDmsNameFromAgent());
                    stream.setInputNumber(inputNum);
                    // populateHistLookup relies on this number to match video file rows to this
                    // stream.
                    stream.setStreamNumber(streamId);
                    stream.setRecorderPaths(recordingPathSet);
                    stream.setEnabledInVms(enabled);
                    stream.setIsOnboardMotionDetectionEnabled(useCameraMotionDetect);
                    // The value is still in the database's hour units, or NO_RETENTION, when set
                    // as the day goal.
                    stream.setRetentionDayGoal(retentionHours);
                    stream.setFps(fps);
                    stream.setName(streamName);
                    stream.setFromVms(true);

                    stream.addRefIdentifier(this.getDmsRef());
                }
            }
            //close resources
            cameraInfoResults.close();
            stmt.close();

        } catch (SQLException ex) {
            log.debug("<<<<Exception in the in Video Insight getVmsCameraData2>>>> " + ex.getMessage());
            log.error("", ex);
        } catch (Exception e) {
            log.error("", e);
        }
        // The same map instance is returned whether rows were read or an exception was logged.
        return ipToCameraMap;
    }

    @Override
    public DmsConfigItem getDmsConfig() {

        DmsConfigItem config = new DmsConfigItem();
        // The registry is read only while the cached value is null, so a found name is kept for
        // later calls.
        if (vmsName == null) {
            vmsName = "Video Insight";
            try {
                // The Wow6432Node key is tried first; the plain key is tried only if that read
                // throws.
                vmsName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, PROGRAM_NAME_VAL);
            } catch (Exception err) {
                try {
                    vmsName = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, PROGRAM_NAME_VAL);
                } catch (Exception ex) {
                }
            }

        }
        // Read independently of the name, so a version can be found even when the name fell back
        // to the default.
        if (vmsVersion == null) {
            try {
                vmsVersion = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, PROGRAM_VERSION_VAL);
            } catch (Exception err) {
                try {
                    vmsVersion = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, PROGRAM_VERSION_VAL);
                } catch (Exception ex) {
                }
            }
        }

        config.setProductName(vmsName);
        config.setProductVersion(vmsVersion);
        return config;
    }

    //retention: video files are listed in the VideoFiles table
    protected String videoFileType = ".avi";
    // Captures the whole matched file text as one group, used with the .avi type by the base-class
    // histogram.
    protected String fileRegex = "(.+)";

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
        // Must run first so that streams carry their file paths as retention match fields before
        // the histogram run reads them.
        populateHistLookup(ipToCameraMap);

        this.runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, fileRegex, RetentionRunType.ENTIRE_PATH_PLUS_DRIVE_LETTER);
    }

    // Indexes streams by the string form of their stream number and adds each VideoFiles path to
    // the matching stream. Streams without a number are left out, and when two streams share a
    // number, the one seen last wins.
    private void populateHistLookup(Map<InetAddress, Camera> ipToCamMap) {
        Map<String, Stream> streamIdToStreamMap = new HashMap<String, Stream>();
        for (Camera camera : ipToCamMap.values()) {
            if (camera.getStreams() != null) {
                for (Stream stream : camera.getStreams()) {
                    if (stream.getStreamNumber() != null) {
                        streamIdToStreamMap.put(stream.getStreamNumber().toString(), stream);
                    }
                }
            }
        }

        Connection conn = getVISqlConnection();

        try (Connection c = conn;
                //go getting info from our open sql
                Statement stmt = c.createStatement();
                ResultSet videoFileResults = stmt.executeQuery(queryVideoFileList)) {

            while (videoFileResults.next()) {
                String filePath = FormatUtils.attemptTrim(videoFileResults.getString("filePath"));
                // Compared as text with Integer.toString of the stream number, so "12" matches 12,
                // but "012" would not.
                String streamId = FormatUtils.attemptTrim(videoFileResults.getString("streamId"));

                //streamNumber of the stream
                if (streamId != null && filePath != null) {
                    Stream stream = streamIdToStreamMap.get(streamId);
                    if (stream != null) {
                        stream.addRetentionMatchField(filePath);
                    }
                }
            }
        } catch (Exception err) {
            // Any failure, including a null connection, is logged and stops the loop; paths
            // already added stay on their streams.
            log.error("", err);
        }
    }
}
