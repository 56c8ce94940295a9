/*
 * Reads camera, stream and retention settings from a recorder's XML config file and merges them
 * into a shared map of cameras keyed by IP address. The file sits under a fixed relative path on
 * the first filesystem root that has it. openDBFileIfNeeded parses the file once and caches its
 * top-level nodes in rootNode, which getDeviceDataFromDms and getDmsConfig both read. Retention
 * histograms come from the superclass routine, using nextivaRegex and videoFileType against file
 * paths. Services are reported by name, with critServiceNames as the critical list.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
		@Service(name = "CCTVware_VVS_Agent"),
		@Service(name = "MSRecorder"),
		@Service(name = "CCTVware_VulcanStreamer"),
		@Service(name = "WatchDog")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class VerintNextiva extends VmsClass {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(VerintNextiva.class.getName());

	private static final Integer IDEN_VER = 1;

	// Null until a parse succeeds; once set, the file is not read again for this instance.
	private NodeList rootNode = null;


	private final String[] serviceNames = {
			"CCTVware_VVS_Agent",
			"MSRecorder",
			"CCTVware_VulcanStreamer",
			"WatchDog"
	};

	private final String[] critServiceNames = {
			"MSRecorder"
	};

	private final String[] cameraProcessNames = {
			"MSRecorder.exe"
	};

	private static final String agentVmsName = "Verint Nextiva";

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	private static String xmlFileLocation = null;
	static {
		// Relative to a filesystem root and chosen once at class load; openDBFileIfNeeded prepends
		// each root's path, so a root of C:\ gives C:\ followed by this path.
		xmlFileLocation = "Verint\\Recorder\\RecInst\\rec.xml";
		if (BasicConfig.isTestSystem()) {
			xmlFileLocation = "RACATESTSYSTEM\\rec.xml";
		} else {
			xmlFileLocation = "Verint\\Recorder\\RecInst\\rec.xml";
		}
	}

	private void openDBFileIfNeeded() {
		if (rootNode == null) {
			// Roots are tried in listRoots order and the first file that parses wins. A parse
			// failure is silently skipped and the next root is tried, so if none parses, rootNode
			// stays null.
			File[] fileRoots = File.listRoots();
			if (fileRoots != null) {
				for (File root : fileRoots) {
					String fileLocation = root.getPath()+xmlFileLocation;
					if (FileSystemUtils.FileExists(fileLocation)) {
						log.info("Verint XML File Found: " + fileLocation, false);
						log.info("Verint XML Filesize: " + new File(fileLocation).length() + "B", false);
						try {
							DOMParser parser = new DOMParser();
							// Do not resolve external entities or DTDs
							parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
							parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							parser.parse(fileLocation);
							Document doc = parser.getDocument();
							doc.getDocumentElement().normalize();
							rootNode = doc.getChildNodes();
							return;
						} catch (Exception e) {}
					}
				}
			}
		}
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		openDBFileIfNeeded();
		try {
			Node verintRecorderNode = XmlUtils.getNode("verintRecorder", rootNode);
			// Retention day goal from the recorder's minRetentionHours attribute
			Long retentionDayGoal = null;
			try{
				// Hours become whole days by integer division, so 170 hours gives 7; a missing or
				// non-numeric attribute leaves the goal null.
				retentionDayGoal = Long.parseLong(XmlUtils.getNodeAttr("minRetentionHours", verintRecorderNode))/24l;
			} catch (Exception e) {
				log.debug("Error parsing retention daygoals for verint");
			}
			// A missing recorder, drive or input section throws up to the outer catch, so no
			// cameras are added at all.
			Node driveInstructionsNode = XmlUtils.getNode("driveInstructions", verintRecorderNode.getChildNodes());
			NodeList driveNodes = driveInstructionsNode.getChildNodes();
			Set<String> RecordingDrives = new HashSet<String>();
			for(int k=0;k<driveNodes.getLength();k++){
				Node driveNode = driveNodes.item(k);
				if (driveNode!=null&&driveNode.getLocalName()!=null) {
					String driveName = XmlUtils.getNodeAttr("device", driveNode);
					// Each drive letter gets a colon, e.g. device D becomes D:, and the set drops
					// duplicates.
					RecordingDrives.add(driveName+":");
				}
			}

			Node inputInstructionsNode = XmlUtils.getNode("inputInstructions", verintRecorderNode.getChildNodes());
			NodeList portNumNodes = inputInstructionsNode.getChildNodes();
			// Each port has its own try, so one malformed entry is logged and skipped without
			// stopping the rest.
			for(int k=0;k<portNumNodes.getLength();k++){
			  try {
				Node portNumNode = portNumNodes.item(k);
				Boolean audioInputString = "YES".equals(XmlUtils.getNodeAttr("audioInput", portNumNode));
				// Skips audio inputs and non-element children such as whitespace text, whose local
				// name is null; only elements whose name contains Port are treated as cameras.
				if (!audioInputString&&portNumNode!=null&&portNumNode.getLocalName()!=null) {
					if (portNumNode.getLocalName().contains("Port")) {
						Integer streamNumber = null;
						try {
							// A bad number leaves streamNumber null, and it is passed on as null;
							// fps and remotePort likewise stay null on a parse failure.
							streamNumber = Integer.parseInt(XmlUtils.getNodeAttr("number", portNumNode));
						} catch (NumberFormatException e) {}
						String sourceId = XmlUtils.getNodeAttr("sourceId", portNumNode);
						Set<String> recordingPaths = new HashSet<String>();
						for (String drive : RecordingDrives) {
							// Builds one candidate folder per recording drive, ending in CAM00
							// followed by sourceId, so sourceId 5 on D: gives a path ending
							// CAM005.
							recordingPaths.add(drive + File.separatorChar + "Verint\\CCTVware\\CAM00"+sourceId);
						}
						String cameraName = XmlUtils.getNodeAttr("cameraName", portNumNode);
						String deviceName = XmlUtils.getNodeAttr("DeviceName", portNumNode);
						NodeList portNodeChilds = portNumNodes.item(k).getChildNodes();
						Node networkNode = XmlUtils.getNode("Network", portNodeChilds);
						String ipAddr = XmlUtils.getNodeAttr("ipAddress", networkNode);
						Node videoNode = XmlUtils.getNode("Video", portNodeChilds);
						String width = XmlUtils.getNodeAttr("width", videoNode);
						String height = XmlUtils.getNodeAttr("height", videoNode);
						String resolution = width +"x" + height;
						Double fps = null;
						try {
							fps = Double.parseDouble(XmlUtils.getNodeAttr("frameRate", videoNode));
						} catch (NumberFormatException e) {}
						String compressionType = XmlUtils.getNodeAttr("compressor", videoNode);
						Node smartNode = XmlUtils.getNode("SmartSight", portNodeChilds);
						Integer remotePort = null;
						try {
							remotePort = Integer.parseInt(XmlUtils.getNodeAttr("ssCommandPort", smartNode));
						} catch (NumberFormatException e) {}
						Camera camera = null;

						InetAddress ipAddress = null;
						try {
							ipAddress = InetAddressUtils.forString(ipAddr);	
						} catch (UnknownHostException e) {
							// normal
							log.warn("Could not get ipAddress for " + ipAddr);
						}

						if (ipAddress == null) {
							continue;
						}
						if (ipToCameraMap.containsKey(ipAddress)) {
							camera = ipToCameraMap.get(ipAddress);
						} else {
							camera = new Camera(ipAddress);
							ipToCameraMap.put(ipAddress, camera);
						}
						// Get Manufacturer and Model from DeviceName
						try {
							Pattern pattern = Pattern.compile("^(?<manufacturer>[^\\/]*)\\/(?<model>[^\\/]*)\\/(?<ipaddress>[^\\/]*)\\/.*");
							Matcher matcher = pattern.matcher(deviceName);
							if (matcher.matches() && camera.getIpAddr().getHostAddress().equals(matcher.group("ipaddress"))) {
								camera.setManufacturer(matcher.group("manufacturer"));
								camera.setModel(matcher.group("model"));
							}							
						} catch (Exception e) {
							log.error("Error in getting manufacturer and model", e);
						}
						log.debug("Model: " + camera.getModel() + " Manufacturer: " + camera.getManufacturer());
						camera.addConfiguredPort(remotePort);
						Stream defStream = camera.getOrAddStream(new Stream(streamNumber, this.getDmsNameFromAgent(), IDEN_VER));
						defStream.setStreamNumber(streamNumber);
						defStream.setResolution(resolution);
						defStream.setFps(fps);
						defStream.setCodec(compressionType);
						defStream.setName(cameraName);
						defStream.setRecorderPaths(recordingPaths);
						defStream.setFromVms(true);
						defStream.setRetentionDayGoal(retentionDayGoal);
						// sourceId is the same value that ends the CAM00 folder names set as
						// recorder paths above.
						defStream.addRetentionMatchField(sourceId);
						defStream.addRefIdentifier(this.getDmsRef());
					}
				}
			  } catch (Exception e) {
                  log.error("Failed parsing single camera", e);
              }
            }
		} catch (Exception e) {
            log.error("Failed parsing cameras", e);
		}

		return ipToCameraMap;
	}

	public VerintNextiva() {
		super();
	}

	// Matches CCTVWARE, one or more backslashes, CAM and one or more zeros, then captures up to
	// five digits, so CCTVWARE\CAM0012 captures 12.
	protected final String nextivaRegex = "CCTVWARE\\\\+CAM0+(\\d{1,5})";
	protected String videoFileType = ".AVI";

	@Override
	public DmsConfigItem getDmsConfig() {
		openDBFileIfNeeded();
		DmsConfigItem configItem = new DmsConfigItem();
		// rootNode is null if no file was found. Each attribute read has its own try, so a failure
		// leaves only that field unset while the product name and fixed log path are still set.
		Node configNode = XmlUtils.getNode("verintRecorder", rootNode);
		try {
			String serverName = XmlUtils.getNodeAttr("siteName", configNode);
			configItem.setServerName(serverName);
		} catch (Exception ex) {}
		configItem.setProductName("Verint Nextiva");
		try {
			String productVersion = XmlUtils.getNodeAttr("version", configNode);
			configItem.setProductVersion(productVersion);
		} catch (Exception ex) {}

		configItem.setLogs("C:\\Verint\\Recorder\\logs\\RecordManager.log");
		return configItem;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		// Passes the agent name, the .AVI extension and nextivaRegex to the shared histogram
		// routine, matching on file paths only.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), this.videoFileType, this.nextivaRegex, RetentionRunType.FILEPATH_ONLY);
	}

}
