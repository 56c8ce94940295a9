/*
 * Discovers cameras and their recording settings from a Windows video management install. It reads
 * the install's service config file and queries the install's database over a shared-memory SQL
 * connection. getInstallDirectoryLocation finds the install folder from the first service's
 * executable path. initConnection and getDmsConfig both parse the config file found there into
 * configRootNode: the first reads the database instance name, the second reads product name and
 * version. getDeviceDataFromDms runs its queries in a fixed order and merges each usable camera
 * row into the caller's IP-keyed camera map as a stream. The install location, the connection and
 * the connection attempt counter are static, so every instance shares them across calls.
 */
package com.elnoto.v2.discovery.vms;

import com.google.common.collect.Sets;
import com.cysalio.utils.SharedMemSql;
import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.ValidationUtils;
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
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lists the same four service names that serviceNames holds in the static block, paired with the
 * service install strategy.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = { @Service(name = "TrinityServer"), @Service(name = "TrinityController"), @Service(name = "TrinityScheduler"), @Service(name = "TrinityJobScheduler") })
@Windows
@Default
@VMS
@ApplicationScoped
public class MaxProInfo extends VmsClass {
    // Set once in the static block; static methods such as parseXMLString log through it as well
    // as instance methods.
    private static CustomLoggerAwareLogger log;
    // Passed as the third Stream constructor argument for every stream this class creates,
    // together with the agent name and the camera ID.
    private static final Integer IDEN_VER = 1;
    // The first entry is the service whose executable path locates the install folder. The whole
    // array, with critServiceNames, is handed to getDmsServicesByName.
    private static final String[] serviceNames;
    // A subset of serviceNames: the first two entries, passed as the critical list to
    // getDmsServicesByName.
    private static final String[] critServiceNames;
    // Returned unchanged by getConnectionProcessNames.
    private static final String[] cameraProcessNames;
    // Name of the config file read from the install folder. The methods append the same literal
    // directly after the install location, which is why that location must end in a backslash.
    private static final String dbConnectionConfigFile = "Trinity.SystemServices.exe.config";
    // Static cache for getInstallDirectoryLocation. Only a non-null value short-circuits later
    // calls; a null result is computed again next time.
    private static String installationLocation;
    // Holds the same string that getAgentDmsName returns and that each Stream is tagged with.
    private static final String agentVmsName = "MaxProInfo";
    @Inject
    private ServiceService serviceService;
    // Parsed top-level nodes of the install's config file. Filled at most once per instance by
    // parseXMLFile and shared by getDmsConfig and initConnection; it stays null while the file is
    // missing or unparsable.
    private NodeList configRootNode;
    // Created in the constructor. The parsing code in this class calls XmlUtils only through its
    // static methods.
    XmlUtils xml;
    // MaxPro retention option ID -> retention in days
    private static final HashMap<Long, Long> retentionValueMap;
    // Pairs each video source's streamer IP feature with its streamer type name. Each row gives
    // VideoSourceId, CameraModel and IP. [DBNAME] marks where the database prefix goes when
    // runQuery is given the database name.
    private static final String QUERY_MODEL_CAMERAS = "SELECT FIRSTSET.VideoSourceId, SECONDSET.StreamerName AS CameraModel, SECONDSET.FeatureValue, FIRSTSET.FeatureValue AS IP  FROM (SELECT  VideoSourceId,SystemFeatureName,FeatureValue FROM [DBNAME][VideoSourceFeatures] JOIN [DBNAME]Features ON [DeviceFeatureID]=FeatureID JOIN [DBNAME][SystemFeaturesInfo] ON [SystemFeaturesInfo].SystemFeatureID = [Features].SystemFeatureID AND [SystemFeaturesInfo].SystemFeatureName = 'StreamerIPaddress' ) AS FIRSTSET JOIN ( SELECT  [Streamers].StreamerName,VideoSourceId,SystemFeatureName,FeatureValue FROM [DBNAME][VideoSourceFeatures] JOIN [DBNAME]Features ON [DeviceFeatureID]=FeatureID JOIN [DBNAME][SystemFeaturesInfo] ON [SystemFeaturesInfo].SystemFeatureID = [Features].SystemFeatureID AND [SystemFeaturesInfo].SystemFeatureName = 'CameraStreamerType' JOIN [DBNAME]Streamers ON [Streamers].StreamerID = FeatureValue ) AS SECONDSET ON FIRSTSET.VideoSourceId = SECONDSET.VideoSourceId ORDER BY FIRSTSET.VideoSourceID";
    // Returns one row per video source, with its IP, MAC, name, source number, ID, resolution,
    // frame-rate text, codec, retention option ID, device type and disabled flag. Each feature
    // comes from a left outer join, so a missing feature yields a null column rather than dropping
    // the row.
    private static final String QUERY_CAMERAS = "SELECT distinct VideoSourceFeaturesIP.FeatureValue AS cameraIP, \tVideoSourceFeaturesMAC.FeatureValue AS cameraMAC, \tVideoSource.SourceName AS cameraName, \tVideoSource.SourceNumber AS retentionSourceNumber, \tVideoSource.VideoSourceID AS cameraId, \tResolution.Description AS resolution, \tVideoQuality.Description AS fps, \tCodecs.CodecName AS codec, \tVideoSourceFeaturesRetention.FeatureValue as retention, \tPhysicalTypeInfo.DeviceName as cameraType, \tVideoSource.SourceDisable as disabled FROM [DBNAME]VideoSource VideoSource left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesIP ON VideoSource.VideoSourceID = VideoSourceFeaturesIP.VideoSourceID \tAND VideoSourceFeaturesIP.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName IN ('StreamerIPAddress', 'IPAddress') \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesRes ON VideoSource.VideoSourceID = VideoSourceFeaturesRes.VideoSourceID \tAND VideoSourceFeaturesRes.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'Resolution' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesFPS ON VideoSource.VideoSourceID = VideoSourceFeaturesFPS.VideoSourceID \tAND VideoSourceFeaturesFPS.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'FrameRate' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesCompress ON VideoSource.VideoSourceID = VideoSourceFeaturesCompress.VideoSourceID \tAND VideoSourceFeaturesCompress.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'CompressionFormat' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesMAC ON VideoSource.VideoSourceID = VideoSourceFeaturesMAC.VideoSourceID \tAND VideoSourceFeaturesMAC.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'Address' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesRetention ON VideoSource.VideoSourceID = VideoSourceFeaturesRetention.VideoSourceID \tAND VideoSourceFeaturesRetention.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'DeleteAfterForBackground' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoQuality VideoQuality ON CONVERT(nvarchar, VideoQuality.VideoQualityID) = VideoSourceFeaturesFPS.FeatureValue left outer join [DBNAME]Resolution Resolution ON CONVERT(nvarchar, Resolution.ResolutionID) = VideoSourceFeaturesRes.FeatureValue left outer join [DBNAME]Codecs Codecs ON CONVERT(nvarchar, Codecs.CodecID) = VideoSourceFeaturesCompress.FeatureValue left outer join [DBNAME]PhysicalTypeInfo PhysicalTypeInfo ON PhysicalTypeInfo.PhysicalDeviceTypeID = VideoSource.PhysicalDeviceTypeID ";
    // Selects every distinct ClipFilePath feature value. getDeviceDataFromDms parses each value as
    // XML holding a RecordingDrives element.
    private static final String QUERY_STORAGE = "SELECT distinct MasterDeviceFeatures.FeatureValue AS storageXML FROM [DBNAME]MasterDeviceFeatures MasterDeviceFeatures WHERE MasterDeviceFeatures.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'ClipFilePath' \t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT MasterDeviceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]MasterDeviceFeatures MasterDeviceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t)";
    // Lists the storage IDs that have at least one clip row. These IDs filter the recording drives
    // taken from the storage XML.
    private static final String QUERY_USED_STORAGE = "SELECT distinct ClipDetails.StorageID FROM [DBNAME]ClipDetails ClipDetails";
    @Inject
    private ManufacturerDao manufacturerDao;
    // For each video source with feature ID 4036, returns the feature value as
    // retentionMatchFilePathNumber together with the source's ID and SourceNumber.
    private static final String QUERY_RETENTION_MATCH_FIELDS = "SELECT [FeatureValue] as retentionMatchFilePathNumber,[VideoSourceFeatures].VideoSourceId, [VideoSource].SourceNumber  FROM [DBNAME][VideoSourceFeatures] VideoSourceFeatures  LEFT JOIN [DBNAME][VideoSource] VideoSource  ON [VideoSourceFeatures].VideoSourceId = [VideoSource].VideoSourceId  WHERE DeviceFeatureID = '4036'";
    // Passed to runVmsRegexHistogram as the file type. The constructor sets it to null, and
    // nothing in this class assigns it afterwards.
    protected String videoFileType;
    // Static and lazily created by initConnection. Once non-null it is reused by every later call
    // and every instance.
    private static SharedMemSql sharedMemConnection;
    // Counts connection attempts in initConnection across the whole process. After five failures
    // no further attempt is made, and getDeviceDataFromDms only logs that the connection is null.
    private static int SqlServerAttempts;


    // Starts with no parsed config, so the first parseXMLFile call reads the file.
    public MaxProInfo() {
        this.configRootNode = null;
        this.xml = new XmlUtils();
        this.videoFileType = null;
    }

    // Returns the same literal used to tag streams in getDeviceDataFromDms.
    @Override
    protected String getAgentDmsName() {
        return "MaxProInfo";
    }

    // Parses the file only while configRootNode is null, so the first successful parse is reused
    // by both callers. Any exception is swallowed and leaves the field null, which makes the next
    // call try again.
    private void parseXMLFile(String xmlFileLocation) {
        if (this.configRootNode == null) {
            try {
                DOMParser parser = new DOMParser();
                // These three features stop the parser from resolving external general or
                // parameter entities and from loading an external DTD while it reads the file.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.parse(xmlFileLocation);
                Document doc = parser.getDocument();
                // Merges adjacent text nodes so that attribute and child lookups see one node per
                // text run.
                doc.getDocumentElement().normalize();
                this.configRootNode = doc.getChildNodes();
            } catch (Exception ex) {
            }
        }
    }

    // Parses XML held in a string and returns the document's child nodes, or null after logging if
    // parsing fails. Callers must therefore expect a null result.
    private static NodeList parseXMLString(String xml) {
        NodeList configRootNode = null;
        try {
            final DOMParser parser = new DOMParser();
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Encodes the text as UTF-8 bytes and feeds them to the parser through an InputSource.
            // The XML is never written to disk.
            parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            final Document doc = parser.getDocument();
            doc.getDocumentElement().normalize();
            configRootNode = doc.getChildNodes();
        } catch (Exception ex) {
            MaxProInfo.log.error("Error in parseXMLString", ex);
        }
        return configRootNode;
    }

    // Delegates to runVmsRegexHistogram, matching recording file names and paths. The first
    // capture group is the number in front of the path, so for a path like 7\1\2\3_4_1000\5\6 it
    // captures 7. The streams' retention match fields are filled by getDeviceDataFromDms under the
    // same DMS name.
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
        this.runVmsRegexHistogram(ipToCameraMap, this.getDmsNameFromAgent(), videoFileType, "(\\d+)\\\\\\d+\\\\\\d+\\\\\\d{1,2}_\\d{1,2}_\\d{4}\\\\\\d+\\\\\\d+", VmsClass.RetentionRunType.FILENAME_AND_PATH);
    }

    private final String maxProRegex = "(\\d+)\\\\\\d+\\\\\\d+\\\\\\d{1,2}_\\d{1,2}_\\d{4}\\\\\\d+\\\\\\d+";

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(final Map<InetAddress, Camera> ipToCameraMap) {
        MaxProInfo.log.info("Got into getVmsCameraData2");
        Set<String> recordingPaths = new HashSet<>();
        final HashMap<String, String> ipModelMap = new HashMap<>();
        try {
            // Connects at most once per process; with no connection and the attempt limit spent,
            // the else branch is skipped and the map comes back unchanged.
            this.initConnection();
            if (MaxProInfo.sharedMemConnection == null) {
                MaxProInfo.log.error("Connection was null?");
            } else {
                List<HashMap<String, String>> resultList;
                try {
                    MaxProInfo.log.info("Before execute storage query");
                    final Set<Integer> storageIds = new HashSet<>();
                    // Builds the set of storage IDs that clips actually use. Rows whose StorageID
                    // does not parse as an integer are ignored. An empty result leaves the set
                    // empty, so no recording drive passes the filter below.
                    resultList = MaxProInfo.sharedMemConnection.runQuery("SELECT distinct ClipDetails.StorageID FROM [DBNAME]ClipDetails ClipDetails", "TrinityDatabase");
                    if (resultList == null || resultList.isEmpty()) {
                        MaxProInfo.log.error("We got no results from the QUERY_USED_STORAGE query, so storage drives probably wont work (is the result set null? " + (resultList == null) + ")");
                    } else {
                        for (final HashMap<String, String> result : resultList) {
                            final Integer storageId = FormatUtils.parseInteger(result.get("StorageID"));
                            if (storageId != null) {
                                storageIds.add(storageId);
                            }
                        }
                    }
                    // Fills ipModelMap from the model query, keyed by the trimmed IP text with any
                    // suffix after '#' removed. When two sources share an IP, the later row's
                    // model overwrites the earlier one.
                    final List<HashMap<String, String>> camResultList = MaxProInfo.sharedMemConnection.runQuery("SELECT FIRSTSET.VideoSourceId, SECONDSET.StreamerName AS CameraModel, SECONDSET.FeatureValue, FIRSTSET.FeatureValue AS IP  FROM (SELECT  VideoSourceId,SystemFeatureName,FeatureValue FROM [DBNAME][VideoSourceFeatures] JOIN [DBNAME]Features ON [DeviceFeatureID]=FeatureID JOIN [DBNAME][SystemFeaturesInfo] ON [SystemFeaturesInfo].SystemFeatureID = [Features].SystemFeatureID AND [SystemFeaturesInfo].SystemFeatureName = 'StreamerIPaddress' ) AS FIRSTSET JOIN ( SELECT  [Streamers].StreamerName,VideoSourceId,SystemFeatureName,FeatureValue FROM [DBNAME][VideoSourceFeatures] JOIN [DBNAME]Features ON [DeviceFeatureID]=FeatureID JOIN [DBNAME][SystemFeaturesInfo] ON [SystemFeaturesInfo].SystemFeatureID = [Features].SystemFeatureID AND [SystemFeaturesInfo].SystemFeatureName = 'CameraStreamerType' JOIN [DBNAME]Streamers ON [Streamers].StreamerID = FeatureValue ) AS SECONDSET ON FIRSTSET.VideoSourceId = SECONDSET.VideoSourceId ORDER BY FIRSTSET.VideoSourceID", "TrinityDatabase");
                    for (final HashMap<String, String> mResult : camResultList) {
                        try {
                            String ipAddressForModel = FormatUtils.attemptTrim(mResult.get("IP"));
                            final String cameraModel = FormatUtils.attemptTrim(mResult.get("CameraModel"));
                            if (ipAddressForModel.contains("#")) {
                                ipAddressForModel = ipAddressForModel.substring(0, ipAddressForModel.indexOf("#"));
                            }
                            ipModelMap.put(ipAddressForModel, cameraModel);
                        } catch (Exception e) {
                            MaxProInfo.log.error("Failed to query camera models", e);
                        }
                    }
                    MaxProInfo.log.info("ipModelMap after query run: " + GsonUtils.getPrettyBasicGson().toJson(ipModelMap));
                    // Each storageXML value is expected to contain a RecordingDrives element whose
                    // RecordingDrive children carry StorageLocation and StorageID attributes.
                    resultList = MaxProInfo.sharedMemConnection.runQuery("SELECT distinct MasterDeviceFeatures.FeatureValue AS storageXML FROM [DBNAME]MasterDeviceFeatures MasterDeviceFeatures WHERE MasterDeviceFeatures.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'ClipFilePath' \t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT MasterDeviceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]MasterDeviceFeatures MasterDeviceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t)", "TrinityDatabase");
                    for (final HashMap<String, String> result : resultList) {
                        final String config = FormatUtils.attemptTrim(result.get("storageXML"));
                        if (config != null) {
                            NodeList rootNode = parseXMLString(config);
                            // If the XML does not parse, or has no RecordingDrives node, the
                            // exception lands in the storage phase's catch. The loop stops there,
                            // but the camera phase still runs.
                            Node baseRootNode = XmlUtils.getNode("RecordingDrives", rootNode);
                            NodeList recordingDriveNodes = baseRootNode.getChildNodes();
                            for (int i = 0; i < recordingDriveNodes.getLength(); ++i) {
                                final Node recordingDriveNode = recordingDriveNodes.item(i);
                                // Only element children whose local name contains RecordingDrive
                                // are read. Text and whitespace nodes have no local name and are
                                // skipped.
                                if (recordingDriveNode != null && recordingDriveNode.getLocalName() != null && recordingDriveNode.getLocalName().contains("RecordingDrive")) {
                                    final String storageLocation = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("StorageLocation", recordingDriveNode));
                                    final String storageIdStr = XmlUtils.getNodeAttr("StorageID", recordingDriveNode);
                                    final Integer storageId = FormatUtils.parseInteger(storageIdStr);
                                    // A drive contributes its location only if its StorageID
                                    // appears among the IDs clips use and it has a StorageLocation
                                    // attribute. For example, with used IDs {1, 3}, a drive with
                                    // StorageID 2 is ignored. Duplicate locations collapse in the
                                    // set.
                                    if (storageIds.contains(storageId)) {
                                        if (storageLocation == null) {
                                            continue;
                                        }
                                        recordingPaths.add(storageLocation);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    MaxProInfo.log.error("DB querying for storage info", e);
                    MaxProInfo.log.error("", e);
                }
                try {
                    MaxProInfo.log.info("Before execute camera query");
                    // An empty set is turned into null before any stream receives it. Streams then
                    // get null recorder paths rather than an empty collection, and every stream
                    // shares the same set object.
                    if (recordingPaths.isEmpty()) {
                        recordingPaths = null;
                    }
                    // Loaded once before the camera loop and searched linearly for each camera
                    // row.
                    List<HashMap<String, String>> retentionResultList = MaxProInfo.sharedMemConnection.runQuery(QUERY_RETENTION_MATCH_FIELDS, "TrinityDatabase");
                    resultList = MaxProInfo.sharedMemConnection.runQuery("SELECT distinct VideoSourceFeaturesIP.FeatureValue AS cameraIP, \tVideoSourceFeaturesMAC.FeatureValue AS cameraMAC, \tVideoSource.SourceName AS cameraName, \tVideoSource.SourceNumber AS retentionSourceNumber, \tVideoSource.VideoSourceID AS cameraId, \tResolution.Description AS resolution, \tVideoQuality.Description AS fps, \tCodecs.CodecName AS codec, \tVideoSourceFeaturesRetention.FeatureValue as retention, \tPhysicalTypeInfo.DeviceName as cameraType, \tVideoSource.SourceDisable as disabled FROM [DBNAME]VideoSource VideoSource left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesIP ON VideoSource.VideoSourceID = VideoSourceFeaturesIP.VideoSourceID \tAND VideoSourceFeaturesIP.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName IN ('StreamerIPAddress', 'IPAddress') \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesRes ON VideoSource.VideoSourceID = VideoSourceFeaturesRes.VideoSourceID \tAND VideoSourceFeaturesRes.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'Resolution' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesFPS ON VideoSource.VideoSourceID = VideoSourceFeaturesFPS.VideoSourceID \tAND VideoSourceFeaturesFPS.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'FrameRate' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesCompress ON VideoSource.VideoSourceID = VideoSourceFeaturesCompress.VideoSourceID \tAND VideoSourceFeaturesCompress.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'CompressionFormat' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesMAC ON VideoSource.VideoSourceID = VideoSourceFeaturesMAC.VideoSourceID \tAND VideoSourceFeaturesMAC.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'Address' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoSourceFeatures VideoSourceFeaturesRetention ON VideoSource.VideoSourceID = VideoSourceFeaturesRetention.VideoSourceID \tAND VideoSourceFeaturesRetention.DeviceFeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\tSELECT distinct Features.FeatureID \t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]Features Features, [DBNAME]SystemFeaturesInfo SystemFeaturesInfo \t\t\t\t\t\t\t\t\t\t\t\tWHERE SystemFeaturesInfo.SystemFeatureName = 'DeleteAfterForBackground' \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.SystemFeatureID = SystemFeaturesInfo.SystemFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\tAND Features.FeatureID IN ( \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tSELECT DISTINCT VideoSourceFeatures.DeviceFeatureID \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM [DBNAME]VideoSourceFeatures VideoSourceFeatures \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t) \t\t\t\t\t\t\t\t\t\t\t\t) left outer join [DBNAME]VideoQuality VideoQuality ON CONVERT(nvarchar, VideoQuality.VideoQualityID) = VideoSourceFeaturesFPS.FeatureValue left outer join [DBNAME]Resolution Resolution ON CONVERT(nvarchar, Resolution.ResolutionID) = VideoSourceFeaturesRes.FeatureValue left outer join [DBNAME]Codecs Codecs ON CONVERT(nvarchar, Codecs.CodecID) = VideoSourceFeaturesCompress.FeatureValue left outer join [DBNAME]PhysicalTypeInfo PhysicalTypeInfo ON PhysicalTypeInfo.PhysicalDeviceTypeID = VideoSource.PhysicalDeviceTypeID ", "TrinityDatabase");
                    for (final HashMap<String, String> result : resultList) {
                        try {
                            String ipAddr = FormatUtils.attemptTrim(result.get("cameraIP"));
                            final String macAddressStr = FormatUtils.attemptTrim(result.get("cameraMAC"));
                            final String cameraName = FormatUtils.attemptTrim(result.get("cameraName"));
                            final String retentionSourceNumber = FormatUtils.attemptTrim(result.get("retentionSourceNumber"));
                            MaxProInfo.log.info("retentionSourceNumber " + retentionSourceNumber);
                            // Starts from the camera row's retentionMatchFilePathNumber value,
                            // trimmed, as a one-element set.
                            HashSet<String> retentionMatchFields = Sets.newHashSet(FormatUtils.attemptTrim(result.get("retentionMatchFilePathNumber")));
                            if (retentionResultList != null) {
                                // Replaces that set with the value from each retention row whose
                                // SourceNumber equals the camera's source number, so the last
                                // matching row wins. A null source number on the camera row
                                // throws, and the catch below skips just that camera.
                                for (final HashMap<String, String> retentionResult : retentionResultList) {
                                    String sourceNumber = FormatUtils.attemptTrim(retentionResult.get("SourceNumber"));
                                    MaxProInfo.log.info("sourceNumber " + sourceNumber);
                                    if (retentionSourceNumber.equals(sourceNumber)) {
                                        retentionMatchFields = Sets.newHashSet(FormatUtils.attemptTrim(retentionResult.get("retentionMatchFilePathNumber")));
                                        MaxProInfo.log.info("retentionMatchFields " + retentionMatchFields.toString());
                                    }
                                }
                            }

                            final String cameraIdStr = FormatUtils.attemptTrim(result.get("cameraId"));
                            String resolution = FormatUtils.attemptTrim(result.get("resolution"));
                            final String fpsStr = FormatUtils.attemptTrim(result.get("fps"));
                            final String codec = FormatUtils.attemptTrim(result.get("codec"));
                            final String cameraType = FormatUtils.attemptTrim(result.get("cameraType"));
                            final String retentionStr = FormatUtils.attemptTrim(result.get("retention"));
                            final String disabled = FormatUtils.attemptTrim(result.get("disabled"));
                            // ptz and enabled stay null when their source column is null, so the
                            // stream records 'unknown' rather than false.
                            Boolean ptz = null;
                            Boolean enabled = null;
                            if (cameraType != null) {
                                // Case-sensitive substring test: a device type containing PTZ
                                // marks the stream as PTZ.
                                ptz = cameraType.contains("PTZ");
                            }
                            if (disabled != null) {
                                // SourceDisable of 0 means enabled; any other non-null value means
                                // disabled.
                                enabled = disabled.trim().equals("0");
                            }
                            Double fps = null;
                            MaxProInfo.log.info("See camera " + cameraIdStr + ": " + ipAddr + ":::" + macAddressStr + ":::" + cameraName + ":::" + resolution + ":::" + cameraType + ":::" + disabled + ":::" + retentionStr);
                            final Integer cameraId = FormatUtils.parseInteger(cameraIdStr);
                            Long retentionId = FormatUtils.parseLong(retentionStr);
                            if (resolution != null) {
                                // Removes all whitespace, so a resolution written as 1920 x 1080
                                // is stored as 1920x1080.
                                resolution = resolution.replaceAll("\\s+", "").trim();
                            }
                            if (fpsStr != null) {
                                // Reads the frame-rate description. Group 1 is the frame count;
                                // group 2 is the optional number of seconds. For "1 frame every 2
                                // seconds" the groups are 1 and 2, giving fps 0.5. For "15 frames
                                // per second" group 2 does not match, and fps falls back to 15
                                // when no denominator parses.
                                final Pattern p = Pattern.compile("([\\d.]+)\\s*frames?\\s*(?:(?:every)|(?:per))\\s*([\\d.]+)?\\s*second");
                                final Matcher m = p.matcher(fpsStr);
                                if (m.find() && m.groupCount() > 1) {
                                    Double nominator = FormatUtils.parseDouble(m.group(1));
                                    Double denominator = FormatUtils.parseDouble(m.group(2));
                                    if (nominator != null && denominator != null) {
                                        fps = nominator / denominator;
                                    } else {
                                        fps = nominator;
                                    }
                                }
                            }
                            // Converts the stored retention option ID to days through
                            // retentionValueMap; for example, option 13 gives 45 days. An unknown
                            // ID is logged and leaves the day goal null.
                            Long retentionDays = null;
                            if (retentionId != null) {
                                retentionDays = MaxProInfo.retentionValueMap.get(retentionId);
                                if (retentionDays == null) {
                                    MaxProInfo.log.error("Retention ID does not exist: " + retentionId);
                                }
                            }
                            // Rows without an IP or a parsable camera ID produce no stream. This
                            // check comes after the retention lookup, so such rows can still log
                            // an unknown retention ID.
                            if (ipAddr == null || cameraId == null) {
                                continue;
                            }
                            Camera camera = null;
                            InetAddress ipAddress = null;
                            // Applies the same '#' truncation as the model query, so the IP here
                            // matches the key form used in ipModelMap.
                            if (ipAddr.contains("#")) {
                                ipAddr = ipAddr.substring(0, ipAddr.indexOf("#"));
                            }
                            // Rows whose IP text fails validation are logged and skipped before
                            // any conversion to InetAddress.
                            if (!ValidationUtils.validateIp(ipAddr)) {
                                MaxProInfo.log.info("Skipping row with IP: " + ipAddr);
                                continue;
                            } else {
                                try {
                                    ipAddress = InetAddressUtils.forString(ipAddr);
                                } catch (UnknownHostException e) {
                                    MaxProInfo.log.warn("Could not get ipAddress for " + ipAddr);
                                }
                                if (ipAddress == null) {
                                    continue;
                                }
                                // A camera already in the map, for example from another discovery
                                // source, is reused; its name, MAC and manufacturer are left as
                                // they were. Only a newly created camera gets these from the row.
                                if (ipToCameraMap.containsKey(ipAddress)) {
                                    camera = ipToCameraMap.get(ipAddress);
                                } else {
                                    camera = new Camera(ipAddress);
                                    ipToCameraMap.put(ipAddress, camera);
                                    try {
                                        // A missing or malformed MAC leaves the camera without MAC
                                        // and manufacturer. The failure is logged at info level
                                        // and the camera is still added, with its name and IP set.
                                        final MacAddress mac = new MacAddress(macAddressStr);
                                        camera.setMacAddr(mac.getMacAddr());
                                        final Manufacturer manufacturer = this.manufacturerDao.getManufacturer(mac);
                                        if (manufacturer != null) {
                                            camera.setManufacturer(manufacturer.name);
                                        }
                                    } catch (Exception me) {
                                        MaxProInfo.log.info("Parsing " + macAddressStr + " as a MAC address failed.");
                                    }
                                    camera.setName(cameraName);
                                    camera.setIpAddr(ipAddress);
                                }
                                // Looks up the model by getHostAddress, the normalized text form.
                                // It finds an entry only when the stored IP text was already in
                                // that form; otherwise the camera's model is set to null.
                                String model = ipModelMap.get(ipAddress.getHostAddress());
                                camera.setModel(model);
                                // The stream is keyed by camera ID, agent name and identifier
                                // version. getOrAddStream's result is what the setters below act
                                // on, so re-running discovery updates that stream instead of
                                // adding a duplicate.
                                Stream stream = new Stream(cameraId, "MaxProInfo", IDEN_VER.intValue());
                                stream = camera.getOrAddStream(stream);
                                // Stores the match set under the DMS name from
                                // getDmsNameFromAgent, the same name
                                // calculateRetentionHistogramsPerCamera passes when it matches
                                // file paths.
                                stream.setRetentionMatchFields(this.getDmsNameFromAgent(), retentionMatchFields);
                                stream.setName(cameraName);
                                stream.setFps(fps);
                                stream.setResolution(resolution);
                                stream.setIsPTZ(ptz);
                                stream.setRecorderPaths(recordingPaths);
                                stream.setCodec(codec);
                                stream.setRetentionDayGoal(retentionDays);
                                stream.setFromVms(true);
                                stream.setEnabledInVms(enabled);
                                // The stream number is the database video source ID, the same
                                // value used to build the Stream.
                                stream.setStreamNumber(cameraId);
                                stream.addRefIdentifier(this.getDmsRef());
                            }
                        } catch (Exception e) {
                            // Contains any failure to one row, so a bad row does not stop the
                            // remaining cameras from being processed.
                            MaxProInfo.log.error("Per-stream exception", e);
                        }
                    }
                } catch (Exception e) {
                    MaxProInfo.log.error("DB querying for camera info", e);
                }
            }
        } catch (Exception e) {
            MaxProInfo.log.error("getVmsCameraData2 outer try", e);
        }
        return ipToCameraMap;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        final DmsConfigItem config = new DmsConfigItem();
        config.setProductName("MaxPro VMS");
        try {
            final String installLocation = this.getInstallDirectoryLocation();
            if (installLocation != null) {
                final String configFileLocation = installLocation + "Trinity.SystemServices.exe.config";
                // Shares the parsed file with initConnection through configRootNode, so whichever
                // of the two runs first does the parse.
                this.parseXMLFile(configFileLocation);
                if (this.configRootNode != null) {
                    final Node baseRootNode = XmlUtils.getNode("configuration", this.configRootNode);
                    // A config file lacking configuration or appSettings makes these lookups fail.
                    // The exception goes to this method's catch, and the default product name is
                    // returned.
                    final Node appSettingsNode = XmlUtils.getNode("appSettings", baseRootNode.getChildNodes());
                    final NodeList appSettingsList = appSettingsNode.getChildNodes();
                    for (int j = 0; j < appSettingsList.getLength(); ++j) {
                        final Node appSetting = appSettingsList.item(j);
                        // Only add elements are read; if a key appears more than once, the last
                        // one's value wins.
                        if (appSetting != null && appSetting.getLocalName() != null && appSetting.getLocalName().contains("add")) {
                            final String keyName = XmlUtils.getNodeAttr("key", appSetting);
                            if (keyName != null) {
                                switch (keyName) {
                                    case "ProductVersion": {
                                        config.setProductVersion(XmlUtils.getNodeAttr("value", appSetting));
                                        break;
                                    }
                                    case "ProductName": {
                                        config.setProductName(XmlUtils.getNodeAttr("value", appSetting));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MaxProInfo.log.error("Getting VMS config", e);
        }
        return config;
    }

    @Override
    public String[] getConnectionProcessNames() {
        // Returns the static array itself, so a caller that writes to it changes it for every
        // later call.
        return MaxProInfo.cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Passes the four service names plus the two critical ones to the inherited lookup.
        return this.getDmsServicesByName(MaxProInfo.serviceNames, MaxProInfo.critServiceNames);
    }

    // Derives the install folder from the executable path of the first service name and caches it
    // statically. If the lookup throws Win32Exception or returns null, the result is null and is
    // recomputed on the next call.
    public String getInstallDirectoryLocation() {
        final CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("MaxProInfo.getInstallDirectoryLocation");
        if (MaxProInfo.installationLocation != null) {
            return MaxProInfo.installationLocation;
        }
        String installLocation = null;
        String serviceExeLocation = null;
        try {
            serviceExeLocation = this.serviceService.getExecutablePathFromServiceName(MaxProInfo.serviceNames[0]);
        } catch (Win32Exception w32e) {
            logger.error("Odd, the service exe thing didnt work");
        }
        if (serviceExeLocation != null) {
            // Removes one element from the end of the executable path, giving its containing
            // folder.
            installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);
            logger.info("Base Install Location From Service = " + installLocation, false);
        }
        // Guarantees a trailing backslash so callers can append the config file name directly.
        if (installLocation != null && !installLocation.endsWith("\\")) {
            installLocation += "\\";
        }
        MaxProInfo.installationLocation = installLocation;
        return MaxProInfo.installationLocation;
    }

    // Opens the shared-memory SQL connection at most once per process, and tries at most five
    // times in total. The instance name defaults to SQLEXPRESS unless a connection string in the
    // config file names a server.
    private void initConnection() {
        if (MaxProInfo.sharedMemConnection == null && MaxProInfo.SqlServerAttempts < 5) {
            // Counted before the attempt, so failures in reading the config or connecting both use
            // up one of the five tries.
            ++MaxProInfo.SqlServerAttempts;
            final String installLocation = this.getInstallDirectoryLocation();
            String instanceName = "SQLEXPRESS";
            if (installLocation != null) {
                final String configFileLocation = installLocation + "Trinity.SystemServices.exe.config";
                this.parseXMLFile(configFileLocation);
                if (this.configRootNode != null) {
                    final Node baseRootNode = XmlUtils.getNode("configuration", this.configRootNode);
                    // A config file without configuration or connectionStrings makes these lookups
                    // throw. The exception is not caught here and goes back to the caller, after
                    // the attempt has been counted.
                    final Node connectionNode = XmlUtils.getNode("connectionStrings", baseRootNode.getChildNodes());
                    final NodeList connectionNodes = connectionNode.getChildNodes();
                    for (int j = 0; j < connectionNodes.getLength(); ++j) {
                        final Node connection = connectionNodes.item(j);
                        if (connection != null && connection.getLocalName() != null && connection.getLocalName().contains("add")) {
                            final String connectionString = XmlUtils.getNodeAttr("connectionString", connection);
                            if (connectionString != null) {
                                // Takes everything between Server= and the next semicolon. For
                                // example, Server=HOST\INST;Database=D yields HOST\INST. A string
                                // without a trailing semicolon after the server does not match and
                                // leaves the default. Each later matching add element overrides an
                                // earlier one.
                                final Pattern p = Pattern.compile("Server=(.+?);");
                                final Matcher m = p.matcher(connectionString);
                                if (m.find() && m.groupCount() > 0) {
                                    instanceName = m.group(1);
                                }
                            }
                        }
                    }
                }
            }
            try {
                // Only the CantConnectToSqlServer failure is caught. The connection then stays
                // null and the next call may try again while attempts remain.
                MaxProInfo.sharedMemConnection = new SharedMemSql(instanceName);
                MaxProInfo.log.debug("Connected to " + instanceName + " so we're done");
            } catch (SharedMemSql.CantConnectToSqlServer ex) {
                MaxProInfo.log.error("Couldn't connect to : " + instanceName, ex);
            }
        }
    }

    static {
        // Runs once when the class loads. It fills the static arrays and the retention table and
        // resets the connection cache and attempt counter.
        log = CustomLoggerAwareLogger.getLogger(MaxProInfo.class.getName());
        serviceNames = new String[] { "TrinityServer", "TrinityController", "TrinityScheduler", "TrinityJobScheduler" };
        critServiceNames = new String[] { "TrinityServer", "TrinityController" };
        cameraProcessNames = new String[] { "NEOStorageEngine.exe" };
        installationLocation = null;
        retentionValueMap = new HashMap<>();
        // Option 0 maps to the inherited NO_RETENTION value rather than a day count.
        retentionValueMap.put(0L, NO_RETENTION);
        retentionValueMap.put(1L, 1L);
        retentionValueMap.put(2L, 1L);
        retentionValueMap.put(3L, 1L);
        retentionValueMap.put(4L, 2L);
        // IDs are not in day order: options 16, 17 and 18 give 3, 5 and 6 days, which fall between
        // the day values of options 4 through 6. Options 1, 2 and 3 all give 1 day.
        retentionValueMap.put(16L, 3L);
        retentionValueMap.put(5L, 4L);
        retentionValueMap.put(17L, 5L);
        retentionValueMap.put(18L, 6L);
        retentionValueMap.put(6L, 7L);
        retentionValueMap.put(7L, 14L);
        retentionValueMap.put(8L, 21L);
        retentionValueMap.put(9L, 30L);
        // Option 13 sits between 9 and 10 in days: 45 days, between 30 and 60.
        retentionValueMap.put(13L, 45L);
        retentionValueMap.put(10L, 60L);
        retentionValueMap.put(11L, 90L);
        retentionValueMap.put(12L, 180L);
        // Option 14 gives 270 days, between option 12 at 180 days and option 15 at 365 days.
        retentionValueMap.put(14L, 270L);
        retentionValueMap.put(15L, 365L);
        // Start with no connection and no attempts made, so the first initConnection call tries to
        // connect.
        sharedMemConnection = null;
        MaxProInfo.SqlServerAttempts = 0;
    }
}
