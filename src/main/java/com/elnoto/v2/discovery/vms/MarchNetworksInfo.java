/*
 * Locates an sstore.xml configuration file when the bean starts, parses it into a DOM tree on
 * first use, and reads it to fill in camera, stream and product data for the discovery framework.
 * init chooses the file location once. It takes the location either from the directory of running
 * TPNetCamMgr.exe processes or from the locations stored by the config service, and then writes
 * its choice back. getDeviceDataFromDms and getDmsConfig call openDBFileIfNeeded before walking
 * the rootNode tree, while getRetention reads rootNode without parsing it first. Retention
 * histograms come from the base class's regex runner, using a filename pattern.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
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

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@IsInstalled(strategyClass=ServiceInstallStrategy.class,
services=@Service(name="SrvVSVMS22"))
@Windows
@Default
@VMS
@ApplicationScoped
public class MarchNetworksInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(MarchNetworksInfo.class.getName());	
	/**
	 * Version number given to every Stream created here, together with the DMS name.
	 */
	private static final int IDEN_VER = 1;
	@Inject
	private ProcessInfo processInfo;
	@Inject
	private RAConfigService configService;
	
	/**
	 * Top-level children of the parsed document. This stays null until a parse succeeds, and it is
	 * never reset, so later changes to the file are not seen by this instance.
	 */
	private NodeList rootNode= null;
	/**
	 * Static and set only by init. It stays null when no candidate file exists.
	 */
	private static String xmlFileLocation = null;
	/**
	 * File name looked for beside the executable, and also the key for the config service location
	 * lookups.
	 */
	private static final String FILE_PATH_FROM_EXE = "sstore.xml";
	private static final String agentVmsName = "March Networks";

	/**
	 * Runs once after injection. On a test system the path is fixed; otherwise candidates are
	 * gathered and the most recently modified existing file is chosen.
	 */
	@PostConstruct
	private void init() {
		if (BasicConfig.isTestSystem()) {
			xmlFileLocation = "C:\\RACATESTSYSTEM\\sstore.xml";
		} else {
			Map<String,List<ProcessItem>> procs = processInfo.getProcessItemsByExeName();
			Set<String> potentialLocations = new HashSet<String>();		
			// The key is processNameForDetectionOfInstallPath, the lower-cased executable name.
			// That field is initialised during construction, so it is already set when init runs.
			if (procs.containsKey(processNameForDetectionOfInstallPath)) {
				for(ProcessItem proc : procs.get(processNameForDetectionOfInstallPath)) {
					String path = proc.getExecutableName();
					// Builds a candidate from the executable path with one trailing element
					// removed, plus sstore.xml. Only candidates that exist are kept.
					path = FileSystemUtils.removeNumberOfFilepathEnd(path, 1) + "/" + FILE_PATH_FROM_EXE;				
					if(FileSystemUtils.FileExists(path)) {
						potentialLocations.add(path);
					}
				}
				log.info("Got potential from process names");
			} else {
				// When no such process is running, fall back to the locations the config service
				// holds for this agent name.
				potentialLocations = configService.getDmsConfigFileLocation(agentVmsName, FILE_PATH_FROM_EXE);
				log.info("Got Potential from DB");
			}
			
			log.info("Potential Locations after:");
			log.info("Potential Loations size: " + potentialLocations.size());
			log.info(GsonUtils.getPrettyBasicGson().toJson(potentialLocations));
			
			// lastModified starts at 0, so any existing file with a positive timestamp beats it.
			// For example, files stamped 1000 and 2000 give the 2000 one. If no file exists,
			// chosenLoc stays null.
			String chosenLoc =null;
			long lastModified = 0;
			for (String loc : potentialLocations) {
				if (FileSystemUtils.FileExists(loc)) {
					File potentialFile = new File(loc);					
					if (potentialFile.lastModified() > lastModified) {
						chosenLoc = loc;
						lastModified = potentialFile.lastModified();
					}			
				}
			}

			// The choice, possibly null, becomes the static location and is stored as the only
			// known location for this agent name.
			xmlFileLocation = chosenLoc;			
			log.info(agentVmsName + " XML last modified: " + lastModified);
			Set<String> locs = new HashSet<String>();
			locs.add(chosenLoc);
			configService.setDmsConfigFileLocation(agentVmsName, chosenLoc, locs);
		}
		log.info(agentVmsName + " XML Location: " + xmlFileLocation);
		log.info(agentVmsName + " XML Exists: " + FileSystemUtils.FileExists(xmlFileLocation));
	}
	

	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}

	/**
	 * Parses only while rootNode is null. Any failure, such as a null location, a missing file or
	 * bad XML, leaves rootNode null, and the callers' later lookups then fail inside their own try
	 * blocks.
	 */
	private void openDBFileIfNeeded() {
		if (rootNode==null) {
			try {	    
				DOMParser parser = new DOMParser();
				// do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(xmlFileLocation);
				Document doc = parser.getDocument();
				// normalize merges adjacent text nodes and drops empty ones, so attribute and
				// child lookups see a tidy tree.
				doc.getDocumentElement().normalize();
				// Keeps the document's child list rather than the root element, so lookups start
				// by finding CONFIGURATION among these children.
				rootNode = doc.getChildNodes();
			} catch (Exception e) {
				/*Ignore any errors -- file may not be found*/
			}
		}
	}
	
	private final String[] serviceNames = {"SrvVSVMS22"};
	/**
	 * The single service is both watched and treated as critical by getDmsServicesByName.
	 */
	private final String[] critServiceNames = {"SrvVSVMS22"};
	private final String[] cameraProcessNames= {"TPNetCamMgr.exe"};	
	private final String processNameForDetectionOfInstallPath = "TPNetCamMgr.exe".toLowerCase();

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}
	    
	@Override
	public List<WindowsServiceItem> getDmsServices() {	
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
	
	/**
	 * Finds the CAMERA under CONFIGURATION/SECTORS/SECTOR/CAMERAS whose UI value equals guid, then
	 * turns its MAXHOURS into whole days. It returns -1 when no camera matches, when the value is
	 * not numeric, when the result is 0, or when any node on the path is missing (that last case
	 * is logged).
	 */
	public int getRetention (String guid) {
		String retention = null;
		int ret = 0;
		try {	    
			Node configurationNode = XmlUtils.getNode(new String("CONFIGURATION"), rootNode);
			Node sectorsNode = XmlUtils.getNode(new String("SECTORS"), configurationNode.getChildNodes());
			Node sectorNode = XmlUtils.getNode(new String("SECTOR"), sectorsNode.getChildNodes());
			Node camerasNode = XmlUtils.getNode(new String("CAMERAS"), sectorNode.getChildNodes());
			NodeList cameraListNode = camerasNode.getChildNodes();
			for (int x = 0; x < cameraListNode.getLength(); x++) {
				Node cameraNode = cameraListNode.item(x);
				if(cameraNode.getNodeName().equalsIgnoreCase(new String("CAMERA"))){
					Node guidNode = XmlUtils.getNode(new String("UI"), cameraNode.getChildNodes());
					String dbGuid = XmlUtils.getNodeAttr(new String("value"), guidNode);
					if (dbGuid.equals(guid)) {
						Node maxHoursNode = XmlUtils.getNode(new String("MAXHOURS"), cameraNode.getChildNodes());
						retention = XmlUtils.getNodeAttr(new String("value"), maxHoursNode);
						try {
							// Rounds hours up to days. For example, 36 hours gives ceil(1.5) = 2,
							// 48 gives 2, and 0 gives 0, which is reported as -1.
							ret = (int)Math.ceil(Double.parseDouble(retention)/24);
							if (ret == 0) {
								return -1;
							} else {
								return ret;
							}
						} catch (NumberFormatException ex) {
							return -1;
						}						
					}
				}
			}
		} catch (Exception e) {
			log.error("Error in getRetention", e);
		}
		return -1;
	}

	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		openDBFileIfNeeded();
		try {
			Node configNode = XmlUtils.getNode(new String("CONFIGURATION"), rootNode);
			Node storageNode = XmlUtils.getNode(new String("STORAGE"), configNode.getChildNodes());
			Node disksNode = XmlUtils.getNode(new String("DISKS"), storageNode.getChildNodes());
			Node diskNode = XmlUtils.getNode(new String("DISK"), disksNode.getChildNodes());
			Node cameraNodeList = XmlUtils.getNode(new String("CAMERAS"), configNode.getChildNodes());
			NodeList camerasList = cameraNodeList.getChildNodes();
			Node grabNode = XmlUtils.getNode(new String("PATH"), diskNode.getChildNodes());			
			Set<String> recorderPaths = new HashSet<>();
			// One recorder path, the PATH value of the DISK under STORAGE/DISKS, goes into a
			// single set that every stream below shares.
			recorderPaths.add(XmlUtils.getNodeAttr(new String("value"), grabNode));			
			for (int x = 0; x < camerasList.getLength(); x++) {
				try {
					
					String cameraName = null;
					String vmsEnabledStr = null;
					Boolean vmsEnabled = null;
					String ipAddr = null;
					String resolution = null;
					String description = null;
					String compressionType = null;					
					String transValue = null;
					String fps = null;
					String cameraGuid = null;
					
					Node cameraNode = null;
					Node encoders = null;
					Node encoder = null;
					
					cameraNode = camerasList.item(x);			
					if(cameraNode.getNodeName().equalsIgnoreCase(new String("CAMERA"))){			
						// get the ip
						grabNode = XmlUtils.getNode(new String("ADDRESS"), cameraNode.getChildNodes());
						ipAddr = XmlUtils.getNodeAttr(new String("value"), grabNode);
							 
						// encoders contains multiple encoders per camera				
						encoders = XmlUtils.getNode(new String("ENCODERS"), cameraNode.getChildNodes());
						// reference the first encoder
						encoder = XmlUtils.getNode(new String("ENCODER"), encoders.getChildNodes());						
						grabNode = XmlUtils.getNode(new String("NAME"), cameraNode.getChildNodes());
						cameraName = XmlUtils.getNodeAttr(new String("value"), grabNode);
						grabNode = XmlUtils.getNode(new String("UI"), cameraNode.getChildNodes());
						cameraGuid = XmlUtils.getNodeAttr(new String("value"), grabNode);
						
						String recordingId = null;
						Set<String> retentionMatch = new HashSet<>();
						try {
							// Takes the second comma-separated field of the UI value, strips "}",
							// and formats it as four lower-case hex digits. For example, a second
							// field of "300}" gives 300, which becomes "012c". This is the same
							// shape as the group captured by the histogram regex.
							int recId = Integer.parseInt(cameraGuid.split(",")[1].replace("}",""));
							recordingId = String.format("%04x", recId);
							retentionMatch.add(recordingId);							
						} catch (Exception e) {
							log.info("Error getting recordingID for " + ipAddr);
						}

						grabNode = XmlUtils.getNode(new String("ENABLED"), cameraNode.getChildNodes());
						vmsEnabledStr = XmlUtils.getNodeAttr(new String("value"), grabNode);
						// Left null when ENABLED is missing or empty. Boolean.parseBoolean does
						// not throw and gives true only for "true", ignoring case.
						if (vmsEnabledStr != null && !vmsEnabledStr.isEmpty()) {
							try {
								vmsEnabled = Boolean.parseBoolean(vmsEnabledStr);
							} catch (Exception e) {
								
							}
						}
						
						// get the description for the stream/recording settings
						grabNode = XmlUtils.getNode(new String("TYPE"), encoder.getChildNodes());
						description = XmlUtils.getNodeAttr(new String("value"), grabNode);

						// get the resolution for the recording settings
						grabNode = XmlUtils.getNode(new String("RESOLUTION"), encoder.getChildNodes());
						resolution = XmlUtils.getNodeAttr(new String("value"), grabNode);
						// Placeholder resolutions are treated as unknown and stored as null.
						if (resolution==null || resolution.contains("Device Dependent") || resolution.contains("Camera Settings")) {
							resolution = null;
						}

						// GET ENCODING SCHEME (in xml, this is CODEC)
						grabNode = XmlUtils.getNode(new String("CODEC"), encoder.getChildNodes());
						compressionType = XmlUtils.getNodeAttr(new String("value"), grabNode);
						// GET TRANSPORT 					
						grabNode = XmlUtils.getNode(new String("TRANSPORT"), encoder.getChildNodes());
						transValue = XmlUtils.getNodeAttr(new String("value"), grabNode);
					     // When the encoder TYPE is a placeholder, the description becomes CODEC
					     // plus TRANSPORT, for example "H264 RTP". If either of those is itself a
					     // placeholder, the description stays null.
					     if (description.equalsIgnoreCase("Device Dependent")) {
							description=null;
							if(!(compressionType.contains("Device Dependent") || transValue.contains("Device Dependent"))){
								description = compressionType + " " + transValue;
							}
					     }
						 
					     // Looks up retention by the camera's UI value in the tree parsed above;
					     // -1 means unknown.
					     long retentionDayGoal = getRetention(cameraGuid);
					     InetAddress ipAddress;
					     try {
					    	 // An address that cannot be resolved skips this camera and leaves the
					    	 // map unchanged.
					    	 ipAddress = InetAddressUtils.forString(ipAddr);
					     } catch (UnknownHostException e) {
					    	 log.error("Could not get address for " + ipAddr);
					    	 continue;
					     }
					     Camera camera;
					     if (ipToCameraMap.containsKey(ipAddress)) {
					    	 camera = ipToCameraMap.get(ipAddress);
					     } else {
					    	 camera = new Camera(ipAddress);
					    	 ipToCameraMap.put(ipAddress, camera);
					     }
					     // Name and description overwrite whatever an existing camera in the map
					     // already had.
					     camera.setName(cameraName);
					     camera.setDescription(description);
					     Stream stream = camera.getOrAddStream(new Stream(getDmsNameFromAgent(), IDEN_VER));
					     stream.setName(cameraName);
					     stream.setRecorderPaths(recorderPaths);
					     stream.setResolution(resolution);
					     stream.setRetentionMatchFields(retentionMatch);
					     stream.setEnabledInVms(vmsEnabled);
					     stream.setRetentionDayGoal(retentionDayGoal);
					     stream.setFromVms(true);
					     stream.addRefIdentifier(getDmsRef());
				 	}	
				} catch (Exception e) {
					log.error("Error parsing camera", e);
				}
			}			
		} catch (Exception e) {
			log.error("Error parsing cameras", e);
		}	
		return ipToCameraMap;
	}

	@Override
	public DmsConfigItem getDmsConfig() {
		// Parses the file if needed. The product name is set only when the version lookups before
		// it do not throw.
		openDBFileIfNeeded();
		DmsConfigItem config = new DmsConfigItem();
		try {
			Node configNode = XmlUtils.getNode(new String("CONFIGURATION"), rootNode);
			Node systemNode = XmlUtils.getNode(new String("SYSTEM"), configNode.getChildNodes());
			// Get the product version
			Node descriptionNode = XmlUtils.getNode(new String("DESCRIPTION"), systemNode.getChildNodes());
			Node grabNode = XmlUtils.getNode(new String("SOFTWARERELEASE"), descriptionNode.getChildNodes());
			String productVersion = XmlUtils.getNodeAttr(new String("value"), grabNode);
			if( rootNode != null) {
				config.setProductVersion(productVersion);
			}
			config.setProductName("March Networks");
		} catch (Exception e) {
			log.error("Error in getDmsConfig", e);
		}
		return config;
	}
	
	/**
	 * Eight dot-separated lower-case hex fields of fixed widths. Group 1 captures the sixth field,
	 * four hex digits wide.
	 */
	private final String marchNetworksReges = "[0-9a-f]{8}\\.[0-9a-f]{8}\\.[0-9a-f]{8}\\.[0-9a-f]{8}\\.[0-9a-f]{4}\\.([0-9a-f]{4})\\.[0-9a-f]{2}\\.[0-9a-f]{4}";

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), null, marchNetworksReges, RetentionRunType.FILENAME_ONLY);
	}
}
