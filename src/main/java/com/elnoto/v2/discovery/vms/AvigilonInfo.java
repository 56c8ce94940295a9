/*
 * Collects Avigilon video management system data on Windows: where it is installed, which cameras
 * and streams it has, where it records, its version, and the names of its services and processes.
 * A static initializer reads the install folder from the uninstall registry key to find the daemon
 * config file. Three private methods each parse one XML file once and cache its node list on the
 * instance. getDeviceDataFromDms opens all three, reads the recording volume paths, then walks
 * each device connection and merges cameras into the caller's IP-keyed map, adding a stream for
 * each entity of type "1". Config file locations are static and shared by all instances; the
 * parsed node lists are per instance.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.communicaton.Communication;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.libraries.utils.FileSystemUtils;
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
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * These two service names are the same as the first entries of serviceNames below, so a rename has
 * to be made in both places.
 */
@IsInstalled(
    strategyClass = ServiceInstallStrategy.class
    ,services = { 
       @Service( name = "Avigilon Control Center" )
      ,@Service( name = "Avigilon Control Center Gateway" )
     }
)
@Windows
@Default
@VMS
@ApplicationScoped
public class AvigilonInfo extends VmsClass {
  private static CustomLoggerAwareLogger   log      = CustomLoggerAwareLogger.getLogger(AvigilonInfo.class.getName());
  // Passed as the third argument to every Stream this class creates in getDeviceDataFromDms.
  private static final Integer             IDEN_VER = 1;

  // Parsed child lists of each XML document. Null means the file is not parsed yet or its parse
  // failed, so each open method tries again on its next call.
  private NodeList                         vmsCamConfigRootNode    = null;
  private NodeList                         vmsBasicConfigRootNode  = null;
  private NodeList                         vmsRecordingConfigRootNode = null;

  // These static locations are shared by all instances; the open methods below overwrite the
  // camera and recording locations with the file they find on disk.
  private static String                    vmsCamConfigSuffix     = null;
  private static String                    vmsCameraConfigFileLoc = null;
  private static String                    vmsBasicConfigFileLocation = null;
  private static String                    vmsRecordingConfigFileLocation = null;
  private final static String              vmsConfigFileName      = "VmsDaemonConfig.cfg";
  
  // The plain key is read first and the Wow6432Node key second, both for InstallLocation here and
  // for DisplayVersion in getDmsConfig.
  private final static String              CONFIG_32REG_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Avigilon Control Center Server";
  private final static String              CONFIG_64REG_KEY = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Avigilon Control Center Server";
  private final static String              INSTALL_LOCATION_VALNAME = "InstallLocation";
  private final static String              DISPLAY_VERSION_VALNAME = "DisplayVersion";
  
  // Folder suffixes passed with camConfigFilename to FileSystemUtils.findFileOnAllDrives to look
  // for the device connection file.
  private static final String [] possibleCamConfigLocation = {
     "\\AvigilonConfig\\DeviceConnections\\"
  };
  private static final String [] camConfigFilename = {"devconn.cfg"};
  
  // Folder suffixes passed with driveConfigFilename to look for the data store file that lists
  // recording volumes.
  private static final String [] possibleDriveConfigLocation = {
       "\\AvigilonData\\"
  };
  private static final String [] driveConfigFilename = {"DataStoreConfig.bak"};
  
  static {
    // Test systems use fixed file paths. The camera path can still be replaced if a matching file
    // is found on a drive, and no recording path is set here.
    if (BasicConfig.isTestSystem()) {
     if (SystemUtils.IS_OS_WINDOWS) {
      vmsCameraConfigFileLoc = "C:\\dev\\vms\\avigilon\\devconn.cfg";
      vmsBasicConfigFileLocation = "C:\\dev\\vms\\avigilon\\VmsDaemonConfig.cfg";
    } else {
      vmsCameraConfigFileLoc = "/tmp/devconn.cfg";
      vmsBasicConfigFileLocation = "/tmp/VmsDaemonConfig.cfg";
    }
  } else {
      // Appended to the directory from the daemon config in getFullCameraConfigPath.
      vmsCamConfigSuffix = "\\DeviceConnections\\devconn.cfg";
      
      //vms install location is read from:
      //HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Avigilon Control Center Server
      //falling back to 'HKEY_LOCAL_MACHINE\SOFTWARE\Wow6432Node\Microsoft\Windows\CurrentVersion\Uninstall\Avigilon Control Center Server'
      //Key is 'InstallLocation'
      try {
        // A failed lookup throws, and the empty catch leaves the location null so the Wow6432Node
        // key is tried next.
        vmsBasicConfigFileLocation = Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE,
            CONFIG_32REG_KEY,
            INSTALL_LOCATION_VALNAME);
      } catch (Exception ex) {}
      if (vmsBasicConfigFileLocation == null) {
        try {
          vmsBasicConfigFileLocation = Advapi32Util.registryGetStringValue(
              WinReg.HKEY_LOCAL_MACHINE,
              CONFIG_64REG_KEY,
              INSTALL_LOCATION_VALNAME);
        } catch (Exception ex) {}
      }
      
      // For example, an InstallLocation of "D:\ACC" becomes "D:\ACC\VmsDaemonConfig.cfg" on
      // Windows.
      vmsBasicConfigFileLocation = vmsBasicConfigFileLocation + File.separatorChar + vmsConfigFileName;
    }
    log.debug("vms basic config: " + vmsBasicConfigFileLocation);
  }

  public AvigilonInfo() {
    super();
    
    log.info(FileSystemUtils.ReadTextFile("devconn.cfg: " + Communication.encodeBase64(vmsCameraConfigFileLoc)), false);
    log.info(FileSystemUtils.ReadTextFile("VmsDaemonConfig.cfg: " + Communication.encodeBase64(vmsBasicConfigFileLocation)), false);

    // Logs the resolved daemon config path once for each instance.
    log.info("Avigilon Config File Loc: " + vmsBasicConfigFileLocation);
  }

  @Override
  protected String getAgentDmsName() {
    return "Avigilon";
  }

  // Follows Root, CmnServ, DBManager and ConfigItem in the daemon config and joins the ConfigItem
  // "value" attribute with the device connections suffix. Any exception along the way is logged
  // and gives null.
  private String getFullCameraConfigPath() {
    String camCfgLocationPrefix = null;
    openConfigDbFileIfNeeded();
    try {
      // Root->CmnServ->DBManager->ConfigItem@value holds the config directory
      Node dataRoot = XmlUtils.getNode("Root", vmsBasicConfigRootNode);
      Node cmnServ = XmlUtils.getNode("CmnServ", dataRoot.getChildNodes());
      Node dbMan = XmlUtils.getNode("DBManager", cmnServ.getChildNodes());
      Node cnfItem = XmlUtils.getNode("ConfigItem", dbMan.getChildNodes());
      camCfgLocationPrefix = XmlUtils.getNodeAttr("value", cnfItem);
      return camCfgLocationPrefix + File.separatorChar + vmsCamConfigSuffix;
    } catch (Exception ex) {
      log.error("", ex);
      return null;
    }
  }

  // Parses the daemon config only while vmsBasicConfigRootNode is still null. A parse failure is
  // swallowed and leaves it null, so a later call retries.
  private void openConfigDbFileIfNeeded() {
    if (vmsBasicConfigRootNode == null) {
      try {
        DOMParser parser = null;
        parser = new DOMParser();
        // These three features turn off external general entities, external parameter entities and
        // external DTD loading, so only the named file is read.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(vmsBasicConfigFileLocation);
        Document doc = parser.getDocument();
        doc.getDocumentElement().normalize();
        // Keeps the document's top-level children, so XmlUtils.getNode lookups begin at the root
        // element's name.
        vmsBasicConfigRootNode = doc.getChildNodes();
      } catch (Exception ex) {
      }
    }
  }
  
  // Finds the device connection file on any drive and parses it once. If no file is found it
  // returns early and the node list stays null.
  private void openCameraConfigDBFileIfNeeded() {
    if (vmsCamConfigRootNode == null) {
      // find all possible file locations
      Set<File> fileLocations = FileSystemUtils.findFileOnAllDrives(possibleCamConfigLocation, null, camConfigFilename);
      if (fileLocations == null || fileLocations.isEmpty()) {
        return; // files don't exist, just return
      }

      //use the absolute path of the first file
      vmsCameraConfigFileLoc = fileLocations.iterator().next().getAbsolutePath();
      try {
        DOMParser parser = null;
        parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(vmsCameraConfigFileLoc);
        Document doc = parser.getDocument();
        doc.getDocumentElement().normalize();
        vmsCamConfigRootNode = doc.getChildNodes();
      } catch (Exception ex) {
      }
    }
  }

  // Works the same way as openCameraConfigDBFileIfNeeded, but for the data store file that lists
  // recording volumes.
  private void openRecordingConfigFileIfNeeded() {
    if (vmsRecordingConfigRootNode == null) {
      // find all possible file locations
      Set<File> fileLocations = FileSystemUtils.findFileOnAllDrives(possibleDriveConfigLocation, null, driveConfigFilename);
      if (fileLocations == null || fileLocations.isEmpty()) {
        return; // files don't exist, just return
      }

      //use the absolute path of the first file
      vmsRecordingConfigFileLocation = fileLocations.iterator().next().getAbsolutePath();
      try {
        DOMParser parser = null;
        parser = new DOMParser();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(vmsRecordingConfigFileLocation);
        Document doc = parser.getDocument();
        doc.getDocumentElement().normalize();
        vmsRecordingConfigRootNode = doc.getChildNodes();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Gather config data from Avigilon
   * 
   * @param ipToCameraMap Map of InetAddress objects to cameras to correlate the data provided
   * @return Camera config data correlated from the data filled into the map input
   */
  @Override
  public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
    log.debug("Avigilon <<<<getVmsCameraData()>>>>");
    
    // All three files are opened before any parsing. Without the recording file, recordingPaths
    // stays empty and the streams get an empty recorder path set.
    openConfigDbFileIfNeeded();
    openCameraConfigDBFileIfNeeded();
    openRecordingConfigFileIfNeeded();

    // Any exception during the walk is logged by the outer catch. The map is then returned with
    // the cameras merged before the failure.
    try {
      // One set gathers every volume path, and every stream created below gets this same set.
      Set<String> recordingPaths = new HashSet<String>();


      // <VolumeConfig>
      // <Desc>
      // <Path>

      if (vmsRecordingConfigRootNode != null) {
      Node recDataRoot = XmlUtils.getNode("DataRoot", vmsRecordingConfigRootNode);
      Node recDocumentData = XmlUtils.getNode("DocumentData", recDataRoot.getChildNodes());
      Node recVolumeConfigList = XmlUtils.getNode("VolumeConfigList", recDocumentData.getChildNodes());
      NodeList recVolumeNodes= recVolumeConfigList.getChildNodes();
      for (int k=0; k < recVolumeNodes.getLength(); k++) {
        Node recVolNode = recVolumeNodes.item(k);
        // Non-element children, such as whitespace text between tags, have no local name and are
        // skipped.
        if (recVolNode.getLocalName() != null) {
          if (recVolNode.getLocalName().equals("VolumeConfig")) {
            Node recDescNode = XmlUtils.getNode("Desc", recVolNode.getChildNodes());
            Node recPathNode = XmlUtils.getNode("Path", recDescNode.getChildNodes());
            String path = XmlUtils.getNodeValue(recPathNode);
            recordingPaths.add(path);
          }
        }
      }
      }

      // root->data_root->document_data(list)->DeviceConnectionList (list)->DeviceConnection(list)->AppEndPointList(list)->AppEndPoint->Address
      Node dataRoot = XmlUtils.getNode("DataRoot",vmsCamConfigRootNode);
      Node documentData = XmlUtils.getNode("DocumentData", dataRoot.getChildNodes());
      Node deviceConnList = XmlUtils.getNode("DeviceConnectionList", documentData.getChildNodes());
      NodeList devConns = deviceConnList.getChildNodes();
      for (int k=0; k < devConns.getLength(); k++) {
        Node devConn = devConns.item(k);
        if (devConn != null) {
          // A substring test, so any element whose name contains "DeviceConnection" is handled as
          // a device entry.
          if (devConn.getLocalName() != null && devConn.getLocalName().contains("DeviceConnection")) {
            NodeList devConnChilds = devConns.item(k).getChildNodes();
            XmlUtils.getNodeValue("DeviceId", devConnChilds);
            String firmwareVersion = XmlUtils.getNodeValue("FirmwareVerStr", devConnChilds);
            String macAddress = XmlUtils.getNodeValue("PhysicalAddress", devConnChilds);

            Node mfgNode = XmlUtils.getNode("MfrString", devConnChilds);
            NodeList mfgNodeChilds = mfgNode.getChildNodes();
            String modStr = XmlUtils.getNodeValue("Model", mfgNodeChilds);
            String mfrStr = XmlUtils.getNodeValue("Mfr", mfgNodeChilds);
            // For example, Mfr "Avigilon" and Model "H4A" give the model name "Avigilon H4A".
            String modelName = mfrStr + " " + modStr;

            Node usrNode = XmlUtils.getNode("UserStrings", devConnChilds);
            NodeList usrNodeChilds = usrNode.getChildNodes();
            String cameraName = XmlUtils.getNodeValue("Name", usrNodeChilds);
            String descrpStr = XmlUtils.getNodeValue("Description", usrNodeChilds);
            
            Node endPntNode = XmlUtils.getNode("AppEndpointList", devConnChilds);
            NodeList endPntChilds = endPntNode.getChildNodes();
            Node appEndPntNode = XmlUtils.getNode("AppEndPoint", endPntChilds);
            NodeList appEndPntChilds = appEndPntNode.getChildNodes();
            String ipAddr = XmlUtils.getNodeValue("Address", appEndPntChilds);
            if (ipAddr != null) ipAddr = ipAddr.trim();
            // The IP string is sometimes malformed; try to extract an IP from it
            if (ipAddr != null && !ValidationUtils.validateIp(ipAddr)) {
              log.info("What is this IP that doesn't validate? " + ipAddr);
              ipAddr = ParseTools.grabIpAddress(ipAddr);
            }
            String remotePort = XmlUtils.getNodeValue("Port", appEndPntChilds);

            InetAddress ipAddress = null;
            try {
              ipAddress = InetAddressUtils.forString(ipAddr);
            } catch (UnknownHostException uknhex) {
              log.warn("Could not get InetAddress for " + ipAddr);
            }
            Camera camera = null;
            // A camera without an IP is mapped to 0.0.0.0
            if (ipAddress == null) {
              camera = new Camera(InetAddressUtils.forString("0.0.0.0"));
              log.info("Camera with no IP - " + GsonUtils.getPrettyBasicGson().toJson(camera));
            } else if (ipToCameraMap.containsKey(ipAddress)) {
              camera = ipToCameraMap.get(ipAddress);
            } else {
              camera = new Camera(ipAddress);
              ipToCameraMap.put(ipAddress, camera);
            }

            try {
              // A missing or non-numeric port throws here and is skipped, so no configured port is
              // added.
              camera.addConfiguredPort(Integer.valueOf(remotePort));
            } catch (Exception ex) {}

            if (macAddress != null)
              camera.setMacAddr(macAddress);

            camera.setFirmwareVersion(firmwareVersion);
            camera.setDescription(descrpStr);
            camera.setModel(modelName);
            camera.setName(cameraName);

            Node entityNode = XmlUtils.getNode("EntityLogicalIdList", devConnChilds);
            NodeList entityChildren = entityNode.getChildNodes();
            // Each element child of EntityLogicalIdList is one logical entity of the device.
            for (int i=0; i < entityChildren.getLength(); i++) {
              Node entity = entityChildren.item(i);
              if (entity.getLocalName() != null) {
                NodeList streamChildren = entity.getChildNodes();

                String entityName = XmlUtils.getNodeValue("EntityId", streamChildren);
                String entityType = XmlUtils.getNodeValue("EntityType", streamChildren);
                Integer inputNumber = null;
                // attempt to grab the trailing number from the entity id to use as the input number
                try {
                  // Takes the digits after a run of letters. For example, "cam12" gives input
                  // number 12. An id with no letters before its digits does not match, so
                  // inputNumber stays null.
                  Pattern pattern = Pattern.compile("[a-zA-Z]+([\\d]+)");
                  Matcher matcher = pattern.matcher(entityName);
                  if (matcher.find()) {
                    inputNumber = Integer.parseInt(matcher.group(1));
                  }
                } catch (Exception ex) {
                  log.error("", ex);
                }

                // Only entities whose type, after trimming, is "1" become streams. Entities of any
                // other type are ignored.
                if (entityType.trim().equals("1")) {
                  // getOrAddStream is given a new Stream built from the input number, the DMS name
                  // and IDEN_VER. The stream it returns is then filled in.
                  Stream stream = camera.getOrAddStream(new Stream(inputNumber, getDmsNameFromAgent(), IDEN_VER.intValue()));
                  stream.setName(cameraName + " " + entityName);
                  stream.setEnabledInVms(true);
                  if (macAddress != null)
                    stream.addRetentionMatchField(generateRetentionMatch(macAddress, entityName));
                  stream.setRecorderPaths(recordingPaths);
                  stream.setVmsName(getDmsNameFromAgent());
                  stream.setFromVms(true);
                  stream.addRefIdentifier(getDmsRef());
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      log.error("", ex);
    }

    return ipToCameraMap;
  }

  @Override
  public DmsConfigItem getDmsConfig() {
    openConfigDbFileIfNeeded();

    log.debug("Avigilon <<<<getVmsConfig()>>>>");
    // The logs folder and product name are fixed values. Only the version comes from the registry.
    DmsConfigItem config = new DmsConfigItem();

    config.setLogs("C:\\ProgramData\\Avigilon\\Daemon Logs");
    config.setProductName("Avigilon");

    // Uses the same two-key order as the static initializer: a failed DisplayVersion lookup on the
    // plain key falls through to the Wow6432Node key.
    try {
      // Get version from registry
      config.setProductVersion(Advapi32Util.registryGetStringValue(
          WinReg.HKEY_LOCAL_MACHINE,
          CONFIG_32REG_KEY,
          DISPLAY_VERSION_VALNAME)
          );
    } catch (Exception ex) {}
    if (config.getProductVersion() == null) {
      try {
        config.setProductVersion(Advapi32Util.registryGetStringValue(
            WinReg.HKEY_LOCAL_MACHINE,
            CONFIG_64REG_KEY,
            DISPLAY_VERSION_VALNAME)
            );
      } catch (Exception ex) {}
    }
    return config;
  }
  
  // All Avigilon services passed to getDmsServicesByName. critServiceNames is the subset passed
  // alongside them as critical.
  private final String[] serviceNames = new String[] {
    "Avigilon Control Center",
    "Avigilon Control Center Gateway",
  };
  private final String[] critServiceNames = new String[] {
      "Avigilon Control Center",
  };
  // Process names returned by getConnectionProcessNames.
  private final String[] cameraProcessNames = new String[] {
       "VmsDaemonService.exe",
       "DvrDaemonService_u.exe",
  };

  @Override
  public String[] getConnectionProcessNames() {
    return cameraProcessNames;
  }
  
  @Override
  public List<WindowsServiceItem> getDmsServices() {
    return getDmsServicesByName(serviceNames, critServiceNames);
  }
  
  // Removes colons and lowercases the MAC, then adds a backslash and the entity id. For example,
  // "AA:BB:CC:DD:EE:FF" and "cam1" give "aabbccddeeff\cam1".
  private String generateRetentionMatch(String macString, String entityId) {
    macString = macString.replace(":", "").toLowerCase();
    return macString + "\\" + entityId;
  }

  protected String videoFileType = ".avd";
  // Matches twelve uppercase hex characters, a backslash, "cam" and one to three digits, such as
  // "AABBCCDDEEFF\cam1".
  protected String avigilonRegex = "([0-9A-F]{12}\\\\cam\\d{1,3})";

  @Override
  public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
    // Runs the shared regex histogram for files ending in ".avd", matching avigilonRegex against
    // the file path only.
    runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, avigilonRegex, RetentionRunType.FILEPATH_ONLY);
  }
  
}
