/*
 * Reads cameras, streams and server details for the lite edition from its configuration.xml, for
 * subclasses that set the file path, service lists and product name in their constructors.
 * openDBFileIfNeeded parses the file lazily and keeps the node list in rootNode, which
 * getDeviceDataFromDms and getDmsConfig share; a call reparses only while rootNode is still null.
 * getDeviceDataFromDms merges each configured device into the caller's address-to-camera map and
 * adds one stream per camera element. getDmsConfig fills the server name, product, version and log
 * path. Service lists, process names and the retention file-name pattern are handed to inherited
 * helpers.
 */
package com.elnoto.v2.discovery.vms.milestonelite;

import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class MilestoneLite extends VmsClass {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(MilestoneLite.class.getName());
    /**
     * Identification version passed into every Stream created here.
     */
    private static final Integer IDEN_VER = 1;
    
    /**
     * Children of the parsed document, or null while unparsed or after a failed parse; the null
     * check is what triggers reparsing.
     */
    protected NodeList rootNode;
    protected String xmlFileLocation;
    
    XmlUtils xml = new XmlUtils();
    
    /**
     * Name that getAgentDmsName reports for every subclass, whatever edition the subclass
     * describes.
     */
    private static final String agentVmsName = "Milestone Lite";
    
    /**
     * Edition label used as the fallback product name; if it contains "unsupported", device
     * discovery is skipped.
     */
    protected String msLiteSpecificVmsName;
    protected String[] serviceNames;
    protected String[] critServiceNames;

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    public MilestoneLite() {
        super();

        rootNode = null;
    }

    /**
     * Process names returned by getConnectionProcessNames.
     */
    protected String[] cameraProcessNames = {"RecordingServer.exe", "ProxySrv.exe"};
    /**
     * Null here; only subclasses that need extra services assign it.
     */
    protected String[] requiredServices = null;

    
    /**
     * Returns at once when rootNode is set and does nothing if the file is missing. On any parse
     * error it leaves rootNode null so the next caller tries again, which means callers must still
     * cope with a null rootNode.
     */
    private void openDBFileIfNeeded() {
        if (rootNode != null) return;
        if (FileSystemUtils.FileExists(xmlFileLocation)) {
            log.info("Milestone Lite Location: " + xmlFileLocation);
            log.info("Milestone Lite filesize: " + new File(xmlFileLocation).length() + " bytes", false);
     	    try {
                DOMParser parser = new DOMParser();
                // Do not resolve external entities or DTDs
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.parse(xmlFileLocation);
                Document doc = parser.getDocument();
                doc.getDocumentElement().normalize();

                // Stored only after parse and normalize succeed, so a half-read document is never
                // kept.
                rootNode = doc.getChildNodes();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Mutates and returns the caller's map without removing anything. The expected layout is
     * config/Devices/DeviceN, with Cameras/CameraN under each device.
     */
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> inetAddrToCamera) {
        // Unsupported editions get the map back untouched before any file access.
        if (msLiteSpecificVmsName != null && msLiteSpecificVmsName.contains("unsupported")) {
            return inetAddrToCamera;
        }
        
        openDBFileIfNeeded();
        try {
            // Any exception not caught by the per-field try blocks, for example when a node lookup
            // yields null, reaches the outer catch. That catch logs it and ends the whole walk,
            // while cameras already merged stay in the map.
            Node confignode = XmlUtils.getNode("config", rootNode);
            Node devicesNode = XmlUtils.getNode("Devices", confignode.getChildNodes());
            NodeList deviceNumNodes = devicesNode.getChildNodes();
            for (int k = 0; k < deviceNumNodes.getLength(); ++k) {
                Node deviceNumNode = deviceNumNodes.item(k);
                // Skips children with no local name, such as text between elements, and any
                // element whose name does not start with Device.
                if ((deviceNumNode == null) || (deviceNumNode.getLocalName() == null)
                        || (!deviceNumNode.getLocalName().startsWith("Device"))) {
                    continue;
                }

                NodeList deviceNodeChilds = deviceNumNodes.item(k).getChildNodes();
                Integer cameraNumber = null;
                try {
                    // Device3 gives camera number 3; a non-numeric suffix leaves it null.
                    cameraNumber = Integer.parseInt(deviceNumNode.getLocalName().replace("Device", ""));
                } catch (NumberFormatException nfe) {
                }

                String macAddress = XmlUtils.getNodeValue("MAC", deviceNodeChilds);
                String ipAddr = XmlUtils.getNodeValue("IPAddress", deviceNodeChilds);
                
                Integer port = null;
                try {
                    // A missing or non-numeric HttpPort leaves port null, and that null is still
                    // passed to addConfiguredPort.
                    port = Integer.parseInt(XmlUtils.getNodeValue("HttpPort", deviceNodeChilds));
                } catch (NumberFormatException nfe) {
                }
                
                String model = XmlUtils.getNodeValue("DriverName", deviceNodeChilds);
                String cameraName = XmlUtils.getNodeValue("DisplayName", deviceNodeChilds);
                
                Camera camera = null;
                InetAddress ipAddress;
				// A device whose IPAddress cannot be turned into an address is logged and skipped
				// entirely, streams included.
				try {
					ipAddress = InetAddressUtils.forString(ipAddr);
				} catch (UnknownHostException e1) {
		            log.error("Could not get address for " + ipAddr);
					continue;
				}
				
                // Reuses the camera already found for this address, so XML values overwrite fields
                // set by earlier discovery; otherwise a new camera is added to the map.
                if (inetAddrToCamera.containsKey(ipAddress) == true) {
                    camera = inetAddrToCamera.get(ipAddress);
                } else {
                    camera = new Camera(ipAddress);
                    inetAddrToCamera.put(ipAddress, camera);
                }

                camera.setMacAddr(macAddress);
                camera.setModel(model);
                camera.addConfiguredPort(port);
                camera.setName(cameraName);
                camera.setNumber(cameraNumber);

                Node camerasNode = XmlUtils.getNode("Cameras", deviceNumNode.getChildNodes());
                NodeList cameraNumNodes = camerasNode.getChildNodes();
                for (int j = 0; j < cameraNumNodes.getLength(); ++j) {
                    Node cameraNumNode = cameraNumNodes.item(j);
                    if ((cameraNumNode == null) || (cameraNumNode.getLocalName() == null)
                            || (!cameraNumNode.getLocalName().startsWith("Camera"))) {
                        continue;
                    }

                    Set<String> retMatchFields = new HashSet<String>();

					Integer streamNum = null;
                    try {
                        // CameraN becomes stream number N+1, so Camera0 is stream 1; on failure
                        // the number stays null and the error is logged.
                        streamNum = Integer.parseInt(cameraNumNode.getLocalName().replace("Camera", ""));
                        streamNum = streamNum + 1;
                    } catch (Exception e) { 
                        log.error("", e);
                    }
                    
                    Node StorageNode = XmlUtils.getNode("Storage", cameraNumNode.getChildNodes());
                    NodeList storageNodes = StorageNode.getChildNodes();
                    
                    Set<String> recorderPaths = new HashSet<String>();
                    Set<String> archivePaths = new HashSet<String>();
                    
                    String recorderPath = XmlUtils.getNodeValue("DatabasePath", storageNodes);
                    String archivePath = XmlUtils.getNodeValue("ArchivePath", storageNodes);
                    // Each set holds the single path from this camera's Storage node, or null if
                    // that element is absent.
                    recorderPaths.add(recorderPath);
                    archivePaths.add(archivePath);

                    String vmsRetentionGoalMinutesString = XmlUtils.getNodeValue("ArchiveMaxAge",
                            storageNodes);
                    Long vmsRetentionGoalDays = null;
                    try {
                        // ArchiveMaxAge is in minutes, and dividing by 1440 floors it to whole
                        // days; any result below one is raised to 1, so 10080 gives 7 and 600
                        // gives 1. A missing value makes parseLong throw, which leaves the goal
                        // null.
                        Long tempDays = Long.parseLong(vmsRetentionGoalMinutesString) / (60*24L);
                        if (tempDays < 1)
                            vmsRetentionGoalDays = 1L;
                        else
                            vmsRetentionGoalDays = tempDays;
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    
                    Node fpsNode = XmlUtils.getNode("FrameRateSettings", cameraNumNode.getChildNodes());
                    NodeList fpsNodes = fpsNode.getChildNodes();
                    Double fps = null;
                    try {
                        fps = Double.parseDouble(
                                XmlUtils.getNodeValue("FPS", fpsNodes));
                    } catch (NumberFormatException nfe) {
                    }
                    String streamName = XmlUtils.getNodeValue("DisplayName", cameraNumNode.getChildNodes());

                    Integer deviceIndex = null;
                    try {
                        deviceIndex = Integer.parseInt(
                                XmlUtils.getNodeValue("DeviceIndex", cameraNumNode.getChildNodes()));
                        // DeviceIndex is shifted by one, so 0 becomes input 1; an unparseable
                        // value leaves it null.
                        deviceIndex = deviceIndex + 1;
                    } catch (NumberFormatException nfe) {
                    }
                    Integer inputNumber = deviceIndex;

                    // The match key is the MAC plus the shifted index, so MAC 0011AABBCCDD with
                    // DeviceIndex 0 gives 0011AABBCCDD_1, the same shape milestoneLiteRegex
                    // matches. A null MAC or index puts the text null into the key.
                    retMatchFields.add(macAddress + "_" + deviceIndex);
                    
                    Boolean enabled = null;
                    try {
                        Integer disabled = Integer.parseInt(
                                XmlUtils.getNodeValue("Disabled", cameraNumNode.getChildNodes()));
                        // Disabled 0 means enabled, any other integer means disabled, and a
                        // missing value leaves enabled null.
                        enabled = disabled == 0;
                    } catch (NumberFormatException nfe) {
                    }
                    
                    // Streams are keyed by input number, the agent's VMS name and IDEN_VER. A null
                    // result is recorded as a debug string on the camera instead of failing the
                    // camera.
                    Stream stream = camera.getOrAddStream(new Stream(inputNumber, getDmsNameFromAgent(), IDEN_VER));
                    if (stream == null) {
                        camera.addDebugString("STREAM WAS NULL: " + inputNumber + " - " + getDmsNameFromAgent());
                    } else {
	                    stream.setRetentionMatchFields(retMatchFields);
	                    stream.setStreamNumber(streamNum);
	                    stream.setRecorderPaths(recorderPaths);
	                    stream.setArchivingPaths(archivePaths);
	                    stream.setRetentionDayGoal(vmsRetentionGoalDays);
	                    stream.setFps(fps);
	                    stream.setName(streamName);
	                    stream.setEnabledInVms(enabled);
	                    stream.setFromVms(true);
	                    stream.addRefIdentifier(getDmsRef());
                    }
                }
                
            }
        }
        catch (Exception e) {
            log.error("", e);
        }
        
        return inetAddrToCamera;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        // Values come from config/ImageServer/Engine/enginename, config/System/ProductInfo and
        // ProductVersion, and config/General/Log/LogPath.
        openDBFileIfNeeded();
        DmsConfigItem configItem = new DmsConfigItem();
        try {
            Node configNode = XmlUtils.getNode("config", rootNode);
            Node imageServer = XmlUtils.getNode("ImageServer", configNode.getChildNodes());
            Node engineNode = XmlUtils.getNode("Engine", imageServer.getChildNodes());
            String serverName = XmlUtils.getNodeValue("enginename", engineNode.getChildNodes());

            Node systemNode = XmlUtils.getNode("System", configNode.getChildNodes());
            String productName = XmlUtils.getNodeValue("ProductInfo", systemNode.getChildNodes());
            String productVersion = XmlUtils.getNodeValue("ProductVersion", systemNode.getChildNodes());
            
            Node generalNode = XmlUtils.getNode("General", configNode.getChildNodes());
            Node logNode = XmlUtils.getNode("Log", generalNode.getChildNodes());

            String logPath = XmlUtils.getNodeValue("LogPath", logNode.getChildNodes());

            // The setters run only after every lookup has succeeded, so any exception leaves all
            // four fields unset.
            configItem.setServerName(serverName);
            configItem.setProductName(productName);
            configItem.setProductVersion(productVersion);
            configItem.setLogs(logPath);
        } catch (Exception e) {
            System.err.println("Exception parsing Milestone Config file for Config info");
        }
        
        // Falls back to the edition label when the file gave no product name or could not be read.
        if (configItem.getProductName() == null)
            configItem.setProductName(msLiteSpecificVmsName);
        return configItem;
    }

    /**
     * Gets the processes that this VMS has for connecting to cameras.
     * 
     * @return array of process names
     */
    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    /**
     * Gets the services for this manufacturer.
     */
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    /**
     * File-name pattern of twelve characters from the class [0-9|A-Z], then an underscore and
     * digits, applied to files with the .pic extension.
     */
    protected String milestoneLiteRegex = "([0-9|A-Z]{12}_[0-9]*)";
    protected String videoFileType = ".pic";
    
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> inetAddrToCamera) {
        // Retention histograms match file names only, using the extension and pattern above under
        // the agent's VMS name.
        this.runVmsRegexHistogram(inetAddrToCamera, getDmsNameFromAgent(), videoFileType, milestoneLiteRegex,
                RetentionRunType.FILENAME_ONLY);
    }


    private String generateStreamId(String ip, String streamName, Integer streamNum) {
        return ip + "_" + streamName + "_" + streamNum + "_" + getDmsNameFromAgent();
    }
}
