/*
 * Discovers the cameras and recording streams of a NiceVision Net recorder on Windows, and reports
 * its VMS details and services. At startup, init derives the install folder from the NV_Recorder
 * service executable and locates VidHw.xml. getDeviceDataFromDms first asks the management server
 * over HTTP for camera rows, falling back to a cached copy. It adds cameras not already in the
 * caller's map, then parses VidHw.xml once and attaches per-channel streams to cameras whose IP
 * matches. runDBQueries stores the management and recorder IPs through the DAO, and
 * queryManagerForCams needs both IPs set before it sends anything.
 */
package com.elnoto.v2.discovery.vms.nicevision.recorder;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.ConfigService;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.ValidationUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionDao;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The NV_Recorder service named here is the same service held in serviceNames, which init uses to
 * find the install directory.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = { @Service(name = "NV_Recorder") })
@Windows
@Default
@VMS
@ApplicationScoped
public class NiceVisionNetRecorder extends VmsClass {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceVisionNetRecorder.class.getName());

    // Passed as the first Stream constructor argument for every stream built from VidHw.xml.
    private static final Integer IDEN_VER = 1;

    private static String REG_KEY = null;

    // Entry 0 is looked up by init to find the executable path, and the whole array goes to
    // getDmsServicesByName together with the critical list below.
    private final String[] serviceNames = new String[]{"NV_Recorder"};

    private final String[] critServiceNames = new String[]{"NV_Recorder"};

    // Returned as-is by getConnectionProcessNames.
    private final String[] cameraProcessNames = {"UVidDrv.exe"};


    // The file name is first expected under installationPath\Config, and otherwise searched for
    // across drives by findNiceVisionXmlFileLocation.
    private static final String cameraInfoConfigName = "VidHw.xml";
    private static final String recorderSyncConfig = "GlobalSync.cfg";
    @Inject private RandomDebuggingUtils randomDebuggingUtils;
    // Set once by init from the service executable path; it stays null if the service lookup
    // fails.
    private String installationPath = null;
    private String videoHardwareXmlPath = null;
    // Holds the child nodes of the parsed VidHw.xml Document. Once non-null it is never re-parsed,
    // so changes to the file are not seen while this bean lives.
    private NodeList videoHardwareRootNode = null;


    private static final String agentVmsName = "NiceVisionNet";

    // Static but written by an instance method: each camera row processed by getDeviceDataFromDms
    // overwrites it. It is null until the first row is read.
    private static String vmsVersion = null;

    private static String vmsServerName = null;

    @Inject private VmsManagementServerUtils vmsManagementServerUtils;
    @Inject private NiceVisionDao niceVisionDao;
    @Inject private ServiceService serviceService;

    // The HTTP client used by queryManagerForCams for the management server GET.
    @Inject @SecureContext.Device private WebUtils webUtils;
    @Inject private ConfigService configService;

    public NiceVisionNetRecorder() {
    }

    // Derive the installation path from the recorder service's executable location
    @PostConstruct
    private void init() {
        try {
            String serviceExeLocation = null;

            // A Win32Exception is only logged, so serviceExeLocation stays null and is still
            // passed on below. Anything that throws there is caught by the outer catch.
            try {
                serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);
            } catch (Win32Exception win32Exception) {
                log.error("Odd, the service exe thing didnt work for NiceVisionNet Recorder");
            }

            // remove two dirs from end of any filepath to gain the path to the program without an exe:
            this.installationPath = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 2);

            // The \Bin suffix is added only to the log text. installationPath itself ends two path
            // elements above the executable.
            log.info("NiceVision service exe location: " + installationPath + "\\Bin");

            // Then locate the video hardware .xml under the Config dir
            if(videoHardwareXmlPath == null) {

                // Test systems skip the lookup and use a fixed development path.
                if(!BasicConfig.isTestSystem()) {
                    this.videoHardwareXmlPath = new StringBuilder().append(this.installationPath).append("\\Config\\").append(this.cameraInfoConfigName).toString();
                    if (!FileSystemUtils.FileExists(this.videoHardwareXmlPath)) {
                        log.error(this.cameraInfoConfigName + " was not found where it was expected to be");
                        // Searches each drive under the Program Files prefixes and the
                        // SecuritySystem\Recorder\Config infix. It returns null when nothing is
                        // found or no match resolves, and the line below logs that null too.
                        this.videoHardwareXmlPath = findNiceVisionXmlFileLocation(this.cameraInfoConfigName);
                        log.info("Found vidhw.xml at " + this.videoHardwareXmlPath);

                        if(this.videoHardwareXmlPath==null) {
                            // This extra search only logs candidate paths and does not assign the
                            // field. videoHardwareXmlPath therefore stays null, and
                            // openDBFilesIfNeeded is later handed a null path; any exception from
                            // that parse is caught and logged there.
                            if (RandomDebuggingUtils.canRun("NiceVision find vidhw.xml")) {
                                Set<String> files = this.randomDebuggingUtils.findFileOnAllDrivesByName(this.cameraInfoConfigName);
                                for (String fileName : files)
                                    log.info("Found vidhw.xml at: " + fileName);
                            }
                        }
                    }
                } else {
                    this.videoHardwareXmlPath = "C:\\dev\\vms\\nicevision\\Example Site\\NVCS_44259301\\Config\\" + this.cameraInfoConfigName;
                }
            }

        } catch (Exception ex) {
            log.error("",ex);
        }
    }


    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    // Combined with the infixes and the file name by FileSystemUtils.findFileOnAllDrives to form
    // candidate locations on every drive.
    private final String[] configFilePathPrefixes = { "Program Files (x86)", "Program Files" };

    private final String[] configFilePathInfixes = { "SecuritySystem\\Recorder\\Config" };

    // The command value and parameter names that runDBQueries reads from the incoming request.
    public static final String SET_MANAGEMENT_CONTACT = "setManagementContact";
    public static final String PARAMETER_MANAGEMENT_IP = "managementIP";
    public static final String PARAMETER_RECORDER_IP = "recorderIP";

    private String findNiceVisionXmlFileLocation(String fileName)
    {
        // findFileOnAllDrives takes an array of names, so the single name is wrapped.
        String[] fileNameArray = new String[1];
        fileNameArray[0] = fileName;

        Set<File> files =
                FileSystemUtils.findFileOnAllDrives(configFilePathPrefixes,configFilePathInfixes,
                        fileNameArray);
        int k = 0;
        // This first pass only logs each match with a running index.
        for (File f : files)
        {
            String path = f.getAbsolutePath();
            log.info("File" + k++ +": " + path, false);
        }

        // Returns the canonical path of the first match, in the Set's iteration order, that
        // resolves without an IOException. It returns null when there are no matches or every
        // match fails to resolve.
        for (File f : files)
        {
            try {
                String path = f.getCanonicalPath();
                return path;
            } catch (IOException ioex) {
                log.error("", ioex);
            }
        }
        return null;
    }


    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress,Camera> ipToCameraMap) throws UnsupportedOperationException {
        // Retention histograms are not produced for this VMS; every call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }


    private void openDBFilesIfNeeded(String filePath)
    {
        // Parsing happens at most once successfully. After a failure the field stays null, so each
        // later call tries the parse again.
        if (videoHardwareRootNode != null)
            return;
        Document doc = null;
        try {
            System.err.println("NiceVision Parsing: " + filePath);
            DOMParser parser = new DOMParser();
            parser.parse(filePath);
            doc = parser.getDocument();
            // Normalizing merges adjacent text nodes, so attribute and child lookups see a
            // consistent tree.
            doc.getDocumentElement().normalize();
            // Takes the Document's children, not the element's, so this list contains the
            // top-level element that getDeviceDataFromDms looks up as Video_HW.
            videoHardwareRootNode = doc.getChildNodes();
        } catch (Exception e)
        {
            log.error("Exception reading: " + filePath, e);
        }
        return;
    }

    public String getIPAddressQueryString()
    {
        StringBuilder result = new StringBuilder();
        result.append(" (");

        // The set drops addresses reported by more than one interface.
        Set<String> ips = new HashSet<String>();
        Enumeration<NetworkInterface> nets = null;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {

            return null;
        }
        for (NetworkInterface netint : Collections.list(nets)) {
            Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
            for (InetAddress inetAddress : Collections.list(inetAddresses))
                ips.add(inetAddress.getHostAddress());
        }

        for (Iterator ipIterator = ips.iterator(); ipIterator.hasNext();) {
            result.append("'");
            result.append(ipIterator.next().toString());
            result.append("'");
            if (ipIterator.hasNext())
                result.append(",");
        }

        result.append(") ");
        return result.toString();
    }


    @Override
    public Map<InetAddress,Camera>  getDeviceDataFromDms(Map<InetAddress,Camera> ipToCameraMap) {
        log.info("Running getVmsCameraData2");
        List<HashMap<String,String>> queryCamResults = null;

        try {
            // queryManagerForCams catches its own connection errors and returns an empty list, so
            // an empty result is the usual sign of failure here.
            queryCamResults = queryManagerForCams();
            log.info("Got back from queryManagerForCams: " + GsonUtils.getPrettyBasicGson().toJson(queryCamResults));
        } catch (HttpHostConnectException ex) {
            log.error("Query manager failed", ex);
        }

        // Only a fresh, non-empty answer refreshes the cache under this key. A null or empty
        // answer is replaced by the cached rows, and each such fallback also records a warning
        // event.
        if((queryCamResults != null) && (!queryCamResults.isEmpty())) {
            vmsManagementServerUtils.setCachedQuery(queryCamResults, "NICEVISION_CAM_QUERY");
        } else {
            queryCamResults = vmsManagementServerUtils.getCachedQuery("NICEVISION_CAM_QUERY");
            log.debug("Grabbing cam from cache");
            log.error("Grabbing cam from cache");
            RockonTracker.addEvent(new Events("NiceVision camera data grab fell back to cached data", "480178903", "warn", "Had to use cached query results."));
        }

        // The cache can also be empty, in which case only the XML step below runs.
        if (queryCamResults != null) {

            for (HashMap<String,String> cameraData : queryCamResults) {
                String cameraID = FormatUtils.attemptTrim(cameraData.get("cameraID"));
                String cameraName = FormatUtils.attemptTrim(cameraData.get("cameraName"));
                String ipAddr = FormatUtils.attemptTrim(cameraData.get("ipAddress"));
                String macAddress = FormatUtils.attemptTrim(cameraData.get("macAddress"));
                String firmwareVersion = FormatUtils.attemptTrim(cameraData.get("firmwareVersion"));
                String manufacturer = FormatUtils.attemptTrim(cameraData.get("manufacturer"));
                String model = FormatUtils.attemptTrim(cameraData.get("model"));
                String serverName = FormatUtils.attemptTrim(cameraData.get("serverName"));
                String serverVMSVersion = FormatUtils.attemptTrim(cameraData.get("serverVMSVersion"));

                // The manager reports the VMS version and server name along with each camera
                this.vmsVersion = serverVMSVersion;
                this.vmsServerName = serverName;

                Camera camera = null;

                InetAddress ipAddress = null;
                try {
                    ipAddress = InetAddressUtils.forString(ipAddr);
                } catch(UnknownHostException ex) {
                    log.warn("Could not get ipAddress for " + ipAddr);
                }
                // Rows whose IP text does not parse are skipped entirely, including their server
                // fields already copied above.
                if (ipAddress == null) {
                    continue;
                }

                // A camera already in the map is left untouched. Manager fields are only applied
                // to cameras created here, which also makes them targets for the XML streams
                // below.
                if (ipToCameraMap.containsKey(ipAddress)) {
                    camera = ipToCameraMap.get(ipAddress);
                } else {

                    camera = new Camera(ipAddress);
                    ipToCameraMap.put(ipAddress, camera);

                    camera.setMacAddr(macAddress);
                    camera.setManufacturer (manufacturer);
                    camera.setIpAddr(ipAddress);
                    camera.setModel(model);
                    camera.setFirmwareVersion(firmwareVersion);
                    camera.setNumber(FormatUtils.parseInteger(cameraID));
                    camera.setName(cameraName);
                }
            }
        }



        // The XML step runs even when the manager gave no rows. It can only enrich cameras already
        // in the map, whatever their source.
        openDBFilesIfNeeded(this.videoHardwareXmlPath);
        if (videoHardwareRootNode == null) {
            log.error("XML is missing required node");
            return ipToCameraMap;
        }

        // The expected path is Video_HW, then IP_DEVICES, then DEVICE. If any level is missing,
        // the map is returned with only the manager data applied.
        Node videoHardwareNode = XmlUtils.getNode("Video_HW", videoHardwareRootNode);
        if(videoHardwareNode == null) {
            log.error("XML is missing required node");
            return ipToCameraMap;
        }

        Node ipDevicesNode = XmlUtils.getNode("IP_DEVICES", videoHardwareNode.getChildNodes());
        if(ipDevicesNode == null) {
            log.error("XML is missing required node");
            return ipToCameraMap;
        }

        List<Node> deviceNodeList = XmlUtils.getListOfNode("DEVICE", ipDevicesNode.getChildNodes());
        if(deviceNodeList == null) {
            log.error("XML is missing required node");
            return ipToCameraMap;
        }

        String firmware = null;
        String ipAddress = null;
        String macAddress = null;
        String brand = null;
        String model = null;

        for (Node deviceNode : deviceNodeList) {
            // Only nodes whose local name is DEVICE are read; a node with a null local name is
            // skipped.
            if (deviceNode != null && deviceNode.getLocalName() != null && deviceNode.getLocalName().equals("DEVICE")) {
              try {
                firmware = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("ActualFW", deviceNode));
                ipAddress = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("DeviceIPAddress", deviceNode));
                macAddress = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("DeviceMACAddress", deviceNode));
                brand = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("Vendor", deviceNode));
                model = FormatUtils.attemptTrim(XmlUtils.getNodeAttr("Model", deviceNode));
              } catch (Exception e) {
                log.error("Could not get basic attributes about a <DEVICE>", e);
              }

              // The map is keyed by InetAddress, so convert the attribute text first
              Camera camera = null;
              try {
                if (ipAddress != null)
                  camera = ipToCameraMap.get(InetAddressUtils.forString(ipAddress));
              } catch (Exception e) {
                log.warn("Could not get ipAddress for " + ipAddress);
              }
              // Devices listed in VidHw.xml but absent from the map are ignored; no camera is
              // created from the XML.
              if(camera!=null) {
                try {
                    List<Node> channelNodeList = XmlUtils.getListOfNode("CHANNEL", deviceNode.getChildNodes());
                    for (Node channelNode : channelNodeList) {
                      // Each CHANNEL gives one stream of the device; of several STREAM children the last
                      // read wins.
                      Integer channelId = null;
                      Integer streamId = null;
                      Integer devicePort = null;
                      Integer compression = null;
                      Integer compressionSubtype = null;
                      Long retentionDays = null;
                      Integer maxFramerate = null;
                      Integer resolutionNum = null;
                      Double fps = null;
                      String resolution = null;

                      try {
                        channelId = FormatUtils.parseInteger(XmlUtils.getNodeAttr("ChannelId", channelNode));
                        devicePort = FormatUtils.parseInteger(XmlUtils.getNodeAttr("DevicePort", channelNode));
                        compression = FormatUtils.parseInteger(XmlUtils.getNodeAttr("Compression", channelNode));
                        compressionSubtype = FormatUtils.parseInteger(XmlUtils.getNodeAttr("CompressionSubType", channelNode));

                        // Hours become whole days by integer division. For example, 720 gives 30,
                        // 36 gives 1, and 23 gives 0.
                        Long retentionHours = FormatUtils.parseLong(XmlUtils.getNodeAttr("RetentionHours", channelNode));
                        if(retentionHours!=null)
                            retentionDays = retentionHours/24;

                        List<Node> streamNodeList = XmlUtils.getListOfNode("STREAM", channelNode.getChildNodes());
                        for (Node streamNode : streamNodeList) {
                          try {
                            resolutionNum = FormatUtils.parseInteger(XmlUtils.getNodeAttr("ChanResolution", streamNode));
                            streamId = FormatUtils.parseInteger(XmlUtils.getNodeAttr("ID", streamNode));
                            maxFramerate = FormatUtils.parseInteger(XmlUtils.getNodeAttr("MaxFrameRate", streamNode));
                          } catch (Exception e) {
                            log.error("Could not get stream attribute information about a <STREAM>", e);
                          }
                        }

                        // getNode is null-checked elsewhere, so a missing ResolutionsSet makes the
                        // next line throw. The channel-level catch logs that, and the IDs already
                        // read are kept, so the stream is still recorded without a resolution.
                        Node resolutionSetNode = XmlUtils.getNode("ResolutionsSet", channelNode.getChildNodes());
                        NodeList resolutionNodeList = resolutionSetNode.getChildNodes();
                        for (int r = 0; r<resolutionNodeList.getLength(); ++r) {
                          try {
                            Node resolutionNode = resolutionNodeList.item(r);
                            String tagName = resolutionNode.getNodeName();
                            // Child names like Resolution_3 carry the resolution number. It is
                            // compared with ChanResolution from the last STREAM: ChanResolution 3
                            // with Resolution_3 Width=1920 Height=1080 gives "1920x1080". The
                            // first child that matches and has both dimensions wins.
                            Pattern p = Pattern.compile("Resolution_(\\d+)");
                            Matcher m = p.matcher(tagName);
                            if (m.find() && m.groupCount()>0) {
                              String resolutionId = m.group(1);
                              if(resolutionNum!=null && resolutionNum.equals(FormatUtils.parseInteger(resolutionId))) {

                                Integer height = FormatUtils.parseInteger(XmlUtils.getNodeAttr("Height", resolutionNode));
                                Integer width = FormatUtils.parseInteger(XmlUtils.getNodeAttr("Width", resolutionNode));
                                if(height != null && width != null) {
                                  resolution = width + "x" + height;
                                  break;
                                }
                              }
                            }
                          } catch (Exception e) {
                            log.error("Could not get resolution information inside a <ResolutionsSet>", e);
                          }
                        }
                      } catch (Exception e) {
                       log.error("Could not get channel information about a <DEVICE>", e);
                      }

                      // A stream is recorded only when both IDs were read. Channel 2, stream 1
                      // gives the identifier "2-1 " followed by the agent's DMS name.
                      if(channelId!=null && streamId!=null) {
                        String streamIdentifier = channelId + "-" + streamId + " " + getDmsNameFromAgent();
                        // The stream returned by getOrAddStream is the one updated, so repeated
                        // runs work on the stream held by the camera.
                        Stream stream = camera.getOrAddStream(new Stream(IDEN_VER, streamIdentifier));

                        stream.setVmsName(getDmsNameFromAgent());
                        stream.setInputNumber(devicePort);
                        stream.setStreamNumber(streamId);

                        // The codec is written as "compression-subtype", for example 4-2, and only
                        // when both numbers are present.
                        if(compression!=null && compressionSubtype!=null) {
                          String compressionType = compression+"-"+compressionSubtype;
                          stream.setCodec(compressionType);
                        }
                        // Resolution and retention are set even when null, so a run that cannot
                        // read them writes null over earlier values.
                        stream.setResolution(resolution);

                        stream.setRetentionDayGoal(retentionDays);

                        // Streams take the camera's name, which came from the manager data or from
                        // whatever filled the map earlier.
                        stream.setName(camera.getName());
                        stream.setFromVms(true);
                        stream.addRefIdentifier(getDmsRef());
                      }
                    }
                } catch(Exception e) {
                  log.error("Could not get list of channels about a <DEVICE>", e);
                }
              }
            }
        }

        return ipToCameraMap;
    }


    @Override
    public DmsConfigItem getDmsConfig() {
        // Version and server name come from the static fields set while reading camera rows, so
        // both are null until getDeviceDataFromDms has processed a row.
        DmsConfigItem vmsConf = new DmsConfigItem();
        vmsConf.setProductName("NiceVision Net");
        vmsConf.setProductVersion(vmsVersion);
        vmsConf.setServerName(vmsServerName);
        return vmsConf;
    }


    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Looks up the services named in serviceNames, marking those in critServiceNames as
        // critical.
        return getDmsServicesByName(serviceNames, critServiceNames);
    }


    // Asks the management server for this recorder's cameras with a GET to /racommand, passing
    // COMMAND, the getCameraData sub-command and HOST_IP set to the recorder IP. It returns an
    // empty list when either IP is unset, on a timeout, on a connection failure, or on any other
    // exception; otherwise it returns the parsed rows.
    private List<HashMap<String, String>> queryManagerForCams() throws HttpHostConnectException {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("NiceVisionNetRecorder.queryManagerForCams");
        List<HashMap<String,String>> result = new ArrayList<>();

        try {

            String jsonText = null;

            String managementIP = niceVisionDao.getManagementIP();
            String recorderIP = niceVisionDao.getRecorderIP();

            // Both IPs are only known after a setManagementContact request has been stored through
            // runDBQueries.
            if (managementIP == null || recorderIP == null) {
                logger.error("Recorder does not know enough IP information to query the manager");
                return result;
            }

            // Start time for the elapsed-seconds value in the failure logs. For example, a 120000
            // ms wait is logged as 120.000000 secs.
            Long t1 = System.currentTimeMillis();
            URI url = null;
            try {
                URIBuilder uriBuilder = new URIBuilder();
                url = uriBuilder.setScheme(configService.getScheme())
                        .setHost(managementIP)
                        .setPort(configService.getPort())
                        .setPath("/racommand")
                        .setCustomQuery("COMMAND=NICEVISION_MAN&NICEVISION_COMMAND=getCameraData&HOST_IP="+recorderIP)
                        .build();
            } catch (URISyntaxException e) {
                log.error("Error building URI: ", e);
            }

            try {
                logger.info("Querying CAM url: " + url);
                // Waits up to DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS. The static constant is declared
                // further down but is initialized when the class loads, before any call.
                jsonText = IOUtils.toString(webUtils.httpGet(url,DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS).getEntity().getContent());
                logger.info("JSON FROM CAM QUERY AT "+ recorderIP +": " + jsonText);
                // Turns the JSON text into one map per camera, with keys such as cameraID,
                // ipAddress and serverVMSVersion, as read by getDeviceDataFromDms.
                result = VmsManagementServerUtils.convertStringToResultSet(jsonText);
                jsonText = null;
            } catch (SocketTimeoutException ioe) {
                double secsTaken = ((System.currentTimeMillis() - t1) / 1000.0);
                logger.info(String.format("Cam Grab GET timed out (socket timeout) after %f secs - %s", secsTaken, url));
            } catch (HttpHostConnectException ex) {
                logger.error("http host exception in query manager for cam", ex);
                double secsTaken = ((System.currentTimeMillis() - t1) / 1000.0);
                logger.info(String.format("Cam Grab GET HttpHostConnectException after %f secs - %s", secsTaken, url));
            }
        } catch (Exception e) {logger.error("Highest level catch",e);}
        return result;
    }


    // 2 * 60 * 1000 = 120000 ms, which is two minutes.
    private static final Integer DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS = 2 * 60 * 1000;


    /**
     * @param request - HttpServletRequest
    */
    public String runDBQueries(HttpServletRequest request) {
        // Handles only setManagementContact. An empty string comes back for a missing or unknown
        // command, missing or invalid IPs, and any unexpected exception. On success the DAO stores
        // both IPs, which queryManagerForCams reads later; a DAO SettingIPFailed is reported as a
        // FAILURE message with its text.
        log.info("In runDBQueries");
        try {
            String commandName = request.getParameter("NICEVISION_COMMAND");
            if(commandName == null) {
                return "";
            }

            if (commandName.equals(SET_MANAGEMENT_CONTACT)) {
                log.info("In SET_MANAGEMENT_CONTACT");
                String managementIP = request.getParameter(PARAMETER_MANAGEMENT_IP);
                String recorderIP = request.getParameter(PARAMETER_RECORDER_IP);

                // Both IPs must be present and pass ValidationUtils.validateIp before anything is
                // stored, so a bad request never changes the IPs already saved.
                if (managementIP == null || recorderIP == null) {
                    log.error("IP(s) are null, Management: " + managementIP + ", Recorder: " + recorderIP );
                    return "";

                } else if (!ValidationUtils.validateIp(managementIP)
                        || !ValidationUtils.validateIp(recorderIP)) {

                    log.error("IP Validation failed, Management: " + managementIP + ", Recorder: " + recorderIP );
                    return "";
                }

                try {
                    niceVisionDao.setManagementAndRecorderIPs(managementIP, recorderIP);
                    log.info("setManagementContact - SUCCESS");
                    return "setManagementContact - SUCCESS";

                } catch(NiceVisionDao.SettingIPFailed ex) {
                    log.error("setManagementContact - FAILURE - " + ex.getMessage());
                    return "setManagementContact - FAILURE - " + ex.getMessage();
                }
            }
        } catch (Exception e) {log.error("Highest level catch",e);}
        return "";
    }

}
