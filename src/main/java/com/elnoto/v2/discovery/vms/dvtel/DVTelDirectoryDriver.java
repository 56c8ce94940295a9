/*
 * Describes the directory role of the VMS and pulls camera inventory from its database. After
 * injection it reads the install paths and the database TCP port from the registry, then parses
 * the directory executable's XML config for the database name, server and trusted-connection flag;
 * getDeviceDataFromDms later passes those fields to the connection service. The device lookup
 * first maps each archiver address to its storage paths. It then walks the camera stream rows,
 * keeps only those whose archiver is this host, and merges camera details and streams into the
 * caller's map. Every close goes through a helper that logs failures instead of throwing.
 */
package com.elnoto.v2.discovery.vms.dvtel;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.DatabaseConnectionService;
import com.elnoto.v2.libraries.utils.JDBC_DRIVERS;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.naming.NameNotFoundException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Declared detection uses the directory service and the shared install key; isInstalled below is a
 * separate check that requires both the key and the critical service.
 */
@IsInstalled(strategies = {
        @Strategy(strategyClass = ServiceInstallStrategy.class,
                services = {@Service(name = "Directory.exe")}),
        @Strategy(strategyClass = RegistryInstallStrategy.class,
                keys = {@RegistryKey(
                        // HKEY_LOCAL_MACHINE
                        root = -2147483646,
                        key = DVTelDirectoryDriver.REG_KEY
                )})
})
@Windows
@Default
@VMS
@ApplicationScoped
public class DVTelDirectoryDriver extends VmsClass implements LatitudeVMS {
    private static Logger log = CustomLoggerAwareLogger.getLogger(DVTelDirectoryDriver.class);

    // Version given to each stream's identifier built from the stream id; the camera-id identifier
    // is attached as version 1, so every stream carries both keys.
    private static final Integer IDEN_VER = 2;

    static final String REG_KEY = "SOFTWARE\\DVTEL\\LatitudeInstalPath";

    private final String[] serviceNames = {"Directory.exe", "EDB.exe", "Gateway.exe", "Transcoder.exe"};
    private static final String[] critServiceNames = {"Directory.exe"};

    private static final String agentVmsName = "DVTel Directory";

    private static final String DEFAULT_DATABASE = "PORTAL5";
    private static final String DEFAULT_INSTANCE = "DVTEL";
    // Joined directly after an install path, so C:\VMS\ gives
    // C:\VMS\Directory\Directory.exe.config.
    private final String baseFilePath = "Directory\\";

    private final String configFileName = "Directory.exe.config";
    private String installPath32;
    private String installPath64;

    // Filled by parseAddNode from the config file; each stays null when the file is missing or
    // unreadable, or lacks that key.
    private String databaseName;
    private String databaseServer;
    private String databasePort;
    private Boolean trustedConnection;

    // Opens the database connection in getDeviceDataFromDms.
    @Inject
    private DatabaseConnectionService DatabaseConnectionService;

    @PostConstruct
    public void init() {
        // Order matters: parseConfig builds its file paths from the install paths that
        // parseRegistryKeys sets.
        parseRegistryKeys();
        parseConfig();
    }

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    private void parseRegistryKeys() {
        try {
            installPath32 = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY, "InstallationPath");
        } catch (Exception e) {
            log.warn("Exception grabbing x86 install path for DVTel " + e.getMessage());
        }

        try {
            installPath64 = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_KEY, "InstallationPath.(x64)");
        } catch (Exception e) {
            log.warn("Exception grabbing x64 install path for DVTel " + e.getMessage());
        }

        try {
            // Port is read from the TCP settings of the named database instance; it stays null if
            // that value is absent.
            this.databasePort = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Microsoft SQL Server\\DVTEL\\MSSQLServer\\SuperSocketNetLib\\Tcp", "TcpPort");
        } catch (Exception e) {
            log.warn("Exception grabbing DB Port for DVTel Directory server " + e.getMessage());
        }
    }

    private void parseConfig() {
        // Looks under the 32-bit install first and falls back to the 64-bit one.
        File configFile = new File(installPath32 + baseFilePath + configFileName);
        if (!configFile.exists()) {
            configFile = new File(installPath64 + baseFilePath + configFileName);
        }

        // With no config file the database fields stay null, and getDeviceDataFromDms passes those
        // nulls on to the connection service.
        if (!configFile.exists()) {
            log.warn("Could not find " + configFileName);
            return;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the config file needs no DTD; refuse one to keep external entities out
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references stay as nodes instead of being replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document configDoc = builder.parse(configFile);
            Element configElement = configDoc.getDocumentElement();
            // Merges adjacent text nodes before the database section is read.
            configElement.normalize();

            parseDBConfig(configElement);

            log.debug("databaseServer=" + databaseServer + " databaseName=" + databaseName + " trustedConnection=" + trustedConnection);
        } catch (Exception e) {
            // A parse failure is logged at debug level only; fields already set keep their values.
            log.debug("Exception parsing Directory.exe.config", e);
        }
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public String[] getConnectionProcessNames() {
        return new String[]{};// not a camera connection vms
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();

        config.setProductName(agentVmsName);

        // Checks the 64-bit install first here, the reverse of parseConfig's order; the file is
        // the critical service executable under the Directory folder.
        String version = FileSystemUtils.getFileVersion(installPath64 + baseFilePath + critServiceNames[0]);
        if (version == null) {
            // no version found...try 32 bit version
            version = FileSystemUtils.getFileVersion(installPath32 + baseFilePath + critServiceNames[0]);
        }

        config.setProductVersion(version);

        return config;
    }

    /**
     * Try to get list of device data from DMS itself
     */
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToDeviceMap) {
        Connection directoryDBConnection;
        try {
            directoryDBConnection = DatabaseConnectionService.getSQLServerConnection(JDBC_DRIVERS.MSSQL, databasePort, databaseServer, databaseName, DEFAULT_INSTANCE, DEFAULT_DATABASE);
        } catch (IllegalStateException e) {
            log.error("Failed to connect to DVTel Directory DB", e);
            // Returns the caller's map unchanged when no connection opens; only
            // IllegalStateException is handled at this step.
            return ipToDeviceMap;
        }

        Statement statement;
        try {
            statement = directoryDBConnection.createStatement();
        } catch (SQLException e) {
            log.error("Failed to created statement for existing connection to DVTel Directory DB");

            // Closed here because this early return skips the final close at the end of the
            // method.
            closeSQLAutoClosable(directoryDBConnection);
            return ipToDeviceMap;
        }

        try {
            // Both host lookups must succeed before any query runs; if either throws, the outer
            // catch closes the connection and neither query runs.
            InetAddress raAddress = BasicConfig.getHostInetAddress();
            String systemHostName = BasicConfig.getSystemHostName();

            // Maps each archiver address to its storage paths; a HashSet drops a path repeated for
            // the same archiver.
            Map<String, Set<String>> recordingPathMap = new HashMap<>();

            try {
                ResultSet recordingPathQuery = statement.executeQuery("SELECT NetworkAddress, Path FROM T_ARCHIVER_STORAGE JOIN T_ENTITY ON T_ENTITY.Id = T_ARCHIVER_STORAGE.Id JOIN T_ARCHIVER ON T_ENTITY.ComposerId = T_ARCHIVER.Id");
                while (recordingPathQuery.next()) {
                    String archiverAddress = recordingPathQuery.getString("NetworkAddress");
                    String recordingPath = recordingPathQuery.getString("Path");

                    // The first row for an address creates its set and later rows add to it; rows
                    // (archiver A, D:\Rec) and (archiver A, E:\Rec) give one entry holding two
                    // paths.
                    if (recordingPathMap.containsKey(archiverAddress) == true) {
                        recordingPathMap.get(archiverAddress).add(recordingPath);
                    } else {
                        recordingPathMap.put(archiverAddress, new HashSet<>());
                        recordingPathMap.get(archiverAddress).add(recordingPath);
                    }
                }

                closeSQLAutoClosable(recordingPathQuery);
            } catch (SQLException e) {
                log.error("Failed to run Recording Path Query on DVTel Directory DB", e);
            }

            try {
                // Returns one row per stream of each camera unit that is not deleted. Each row
                // holds the camera id and IP, the unit's vendor details, the enabled flag, and the
                // archiver the camera sits under in the hierarchy with that archiver's network
                // address. DISTINCT drops rows that repeat in every column.
                ResultSet cameraQuery = statement.executeQuery("SELECT DISTINCT(stream.Id), stream.Name as StreamName, camera.Id as CameraId, T_IP_DEVICE_ADDRESS.IpAddressString AS CameraIP, camera.Name AS CameraName, T_UNIT.Manufacturer, T_UNIT.MacAddress, T_UNIT.Model, T_UNIT.FirmwareVersion, camera.IsEnabled, archiver.Name AS ArchiverName, T_ARCHIVER.NetworkAddress AS ArchiverIP FROM T_ENTITY AS camera JOIN T_SERVICE AS archEntity ON archEntity.EntityCaption = 'IArchiverEntity' JOIN T_SERVICE AS camEntity ON camEntity.EntityCaption = 'IUnitEntity' JOIN T_SERVICE AS ipEntity ON ipEntity.EntityCaption = 'IManagedIpDeviceAddressEntity' JOIN T_SERVICE AS streamEntity ON streamEntity.EntityCaption = 'IVideoInSceneEntity' JOIN T_HIERARCHY_TREE AS archTree ON archTree.Id = camera.Id AND archTree.GroupId = '5920.UnitEntityGroup' JOIN T_HIERARCHY_TREE AS bundleTree ON bundleTree.ParentId = camera.Id AND bundleTree.GroupId = '5920.VideoInPortEntityGroup' JOIN T_HIERARCHY_TREE AS streamTree ON streamTree.ParentId = bundleTree.Id AND streamTree.GroupId = '5920.VideoInSceneEntityGroup' JOIN T_ENTITY AS archiver ON archiver.Id = archTree.ParentId AND archiver.TypeId = archEntity.EntityTypeId JOIN T_ENTITY AS ipAddress ON ipAddress.TypeId = ipEntity.EntityTypeId AND ipAddress.ComposerId = camera.Id JOIN T_ENTITY AS stream ON stream.Id = streamTree.Id AND stream.TypeId = streamEntity.EntityTypeId JOIN T_ARCHIVER ON T_ARCHIVER.Id = archiver.id JOIN T_IP_DEVICE_ADDRESS ON T_IP_DEVICE_ADDRESS.Id = ipAddress.Id JOIN T_UNIT ON T_UNIT.Id = camera.Id WHERE camera.TypeId = camEntity.EntityTypeId AND NOT camera.IsDeleted = 1");

                while (cameraQuery.next()) {
                    String archiverIp = cameraQuery.getString("ArchiverIP");
                    String ipAddr = cameraQuery.getString("CameraIP");

                    String archiverLog = cameraQuery.getString("ArchiverName") + "(" + archiverIp + ")";

                    // A row is kept when the archiver address equals this host's IP text or its
                    // resolved host name, or equals the system host name ignoring case; an
                    // archiver stored as REC01 matches a system host name of rec01. Rows for any
                    // other archiver are skipped.
                    if (raAddress.getHostAddress().equals(archiverIp) || raAddress.getHostName().equals(archiverIp) || systemHostName.toLowerCase().equals(archiverIp.toLowerCase()) == true) {
                        log.debug("Camera(" + ipAddr + ") is recording to this RA - cameraArchiver=" + archiverLog);
                    } else {
                        log.debug("Skipping Camera(" + ipAddr + ") recording to archiver=" + archiverLog + " raAddress=" + raAddress.getHostName() + "(" + raAddress.getHostAddress() + ")");
                        continue;
                    }

                    InetAddress ipAddress = null;
                    try {
                        ipAddress = InetAddressUtils.forString(ipAddr);
                    } catch (UnknownHostException e) {
                        log.warn("Could not get ipAddress for " + ipAddr);
                    }
                    // Rows whose IP text cannot be parsed are skipped, whether parsing throws or
                    // returns null.
                    if (ipAddress == null) {
                        continue;
                    }

                    Camera camera;
                    // A camera already in the map is updated in place; a new address gets a fresh
                    // Camera that is added to the caller's map.
                    if (ipToDeviceMap.containsKey(ipAddress)) {
                        camera = ipToDeviceMap.get(ipAddress);
                    } else {
                        camera = new Camera(ipAddress);
                        ipToDeviceMap.put(ipAddress, camera);
                    }

                    // These unit columns come from the camera's own unit row, so every stream row
                    // of one camera writes the same values.
                    camera.setManufacturer(cameraQuery.getString("Manufacturer"));
                    camera.setName(cameraQuery.getString("CameraName"));
                    camera.setModel(cameraQuery.getString("Model"));
                    camera.setMacAddr(cameraQuery.getString("MacAddress"));
                    camera.setFirmwareVersion(cameraQuery.getString("FirmwareVersion"));

                    // The stream id is read from the column named Id, which the DISTINCT stream.Id
                    // select yields. Stream id 42 with agent name N becomes the identifier 42_N.
                    String streamId = cameraQuery.getString("Id");
                    String streamIdentifier = streamId + "_" + getDmsNameFromAgent();
                    Stream stream = camera.getOrAddStream(new Stream(IDEN_VER, streamIdentifier));

                    String cameraId = cameraQuery.getString("CameraId");
                    // Built from the camera id, so all streams of one camera share this version-1
                    // key.
                    String v1Identifier = cameraId + "_" + getDmsNameFromAgent();
                    stream.setIdentification(v1Identifier, 1);

                    stream.setName(cameraQuery.getString("StreamName"));
                    stream.setVmsName(getDmsNameFromAgent());
                    stream.setEnabledInVms(cameraQuery.getBoolean("IsEnabled"));

                    // Looked up by the same archiver address text the path query used as its key.
                    if (recordingPathMap.containsKey(archiverIp) == true) {
                        stream.setRecorderPaths(recordingPathMap.get(archiverIp));
                    } else {
                        log.warn("No recording paths found for stream(" + stream.getName() + ")");

                    }
                }

                closeSQLAutoClosable(cameraQuery);
            } catch (SQLException e) {
                log.error("Failed to run Camera Query on DVTel Directory DB", e);

                closeSQLAutoClosable(directoryDBConnection);
                // Returns the map as it stands, so cameras merged before the failing row stay in
                // it.
                return ipToDeviceMap;
            }
        } catch (UnknownHostException | NameNotFoundException e) {
            log.error("Failed to get RA's Local HostName/IP Address, not running camera query");

            closeSQLAutoClosable(directoryDBConnection);
            return ipToDeviceMap;
        }

        // On the normal path the statement is closed before its connection.
        closeSQLAutoClosable(statement);
        closeSQLAutoClosable(directoryDBConnection);

        return ipToDeviceMap;
    }

    public boolean isInstalled() {
        // True only when the install key exists and the critical directory service is installed; a
        // false result is what lets the archiver driver delegate camera lookups here.
        return Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REG_KEY) && areServicesInstalled(critServiceNames);
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
    }

    // Close failures are logged and never propagated, so cleanup cannot change what the caller
    // gets back.
    private void closeSQLAutoClosable(AutoCloseable conn) {
        try {
            conn.close();
        } catch (Exception e) {
            log.error("Failed to close AutoClosable", e);
        }
    }

    private void parseDBConfig(Element rootElement) {
        // Expects one dvtel.database element: with more, only the first is used after a log line;
        // with none, item(0) is null, fails the instanceof test, and only a log line results.
        NodeList dbConfigList = rootElement.getElementsByTagName("dvtel.database");

        if (dbConfigList.getLength() != 1) {
            log.info("dbConfigList length (" + dbConfigList.getLength() + ") should be 1");
        }

        if (dbConfigList.item(0) instanceof Element) {
            Element dbConfig = (Element) dbConfigList.item(0);
            log.debug("Parsing Element - " + dbConfig.getTagName());

            // getElementsByTagName searches all descendants, so nested add elements are read too.
            NodeList addNodes = dbConfig.getElementsByTagName("add");
            for (int addIdx = 0; addIdx < addNodes.getLength(); addIdx++) {
                parseAddNode(addNodes.item(addIdx));
            }
        } else {
            log.info("dbConfig is not an instance of Element");
        }
    }

    private void parseAddNode(Node addNode) {
        NamedNodeMap attributes = addNode.getAttributes();

        String key = null;
        String value = null;

        // Only the key and value attributes are read; any other attribute is ignored.
        for (int attrIdx = 0; attrIdx < attributes.getLength(); attrIdx++) {
            if (attributes.item(attrIdx) instanceof Attr) {
                Attr attribute = (Attr) attributes.item(attrIdx);

                if ("key".equals(attribute.getName())) {
                    key = attribute.getValue();
                }
                if ("value".equals(attribute.getName())) {
                    value = attribute.getValue();
                }
            } else {
                log.info("attribute of addNode is not an instance of Attr");
            }
        }

        // A node lacking either attribute changes no field.
        if (key == null || value == null) {
            log.info("Missing info for add node: key=" + key + " value=" + value);
            return;
        }

        switch (key) {
            case "Database":
                databaseName = value;
                break;
            case "Server":
                // The local default written as .\DVTEL leaves databaseServer null; any other value
                // has the instance suffix removed, so SRV1\DVTEL becomes SRV1.
                if (!value.equals(".\\DVTEL")) {
                    // don't need to set database server info, default to local server
                    databaseServer = value.replace("\\DVTEL", "");
                }
                break;
            case "UseTrustedConnection":
                // parseBoolean gives true only for "true" in any case, so values such as yes or 1
                // give false.
                trustedConnection = Boolean.parseBoolean(value);
                break;
            default:
                log.debug("Unkown Attribute - key=" + key + " value=" + value);
        }
    }
}
