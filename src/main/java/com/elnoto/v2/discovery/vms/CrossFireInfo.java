/*
 * Discovers cameras configured in a CrossFire VMS by reading its XML settings files and merging
 * them into the caller's IP-to-camera map. init fixes the settings directory. The parsed camera
 * and case files are cached in fields on first use, and the channel-to-case map is built once, on
 * the first discovery call. getDeviceDataFromDms walks each camera entry, uses its channel number
 * to find a Case for the stream name and recording paths, and calls getResolution to read that
 * channel's own settings file. The install directory comes from the first service's executable
 * path and supplies the product version in getDmsConfig.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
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

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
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

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {@Service(name = "SE"),
@Service(name = "SE_Health"), @Service(name = "SE_MediaServer") })
@Windows
@Default @VMS
@ApplicationScoped
public class CrossFireInfo extends VmsClass {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(CrossFireInfo.class.getName());
	// Passed with agentVmsName into every Stream this class creates.
	private static final Integer IDEN_VER = 1;
	
	// getDmsServices reports all three, and getInstallDirectoryLocation uses the first entry to
	// find the install directory.
	private static final String serviceNames[] = { "SE", "SE_Health", "SE_MediaServer" };
	private static final String critServiceNames[] = { "SE" , "SE_Health" };
	// getDmsConfig appends the first entry to the install directory and reads that file's version.
	private static final String cameraProcessNames[] = { "SE.exe", "mediasrvservice64.exe" };
	
	// Holds the top-level child nodes of Cameras.xml. It stays null after a failed parse, so the
	// next call tries to parse the file again.
	private NodeList cameraRootNode;
	private NodeList caseRootNode;
	// Filled only while null, so after the first discovery call case changes are not reread.
	private HashMap<Integer,Case> channelToCaseMap; //channel number to Case, for storage paths
	
	private static final String agentVmsName = "CrossFireInfo";
	// Set in init. On test systems, each of the three reader methods replaces it with a fixed dev
	// path, which then applies to every later file lookup.
	private String configFileDirectory;
	
	private static final String cameraXML = "Cameras.xml";
	private static final String caseNumberXML = "CaseNumbers.xml";
	private static final String channelSettingPrefix = "SE_Settings-";
	private static final String xmlSuffix = ".xml";
	
	private static final String programDataLocation = "\\VayTek\\Settings\\";
	
	@Inject
	private RAConfigService raConfig;
	
	@Inject
	private ServiceService serviceService;
	
	@PostConstruct
	private void init() {
		// For a folder of C:\ProgramData, all three XML files are looked up under
		// C:\ProgramData\VayTek\Settings\.
		configFileDirectory = raConfig.getWindowsApplicationOrProgramDataFolder() + programDataLocation;
	}
	
	@Override
	protected String getAgentDmsName() {
		return agentVmsName;
	}
	
	// parser with external entities and external DTD loading disabled
	private static DOMParser createParser() throws Exception {
		// A new parser is built for each file. Callers depend on parse throwing so that a missing
		// or malformed file is skipped.
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}
	
	private void openCameraFileIfNeeded() {
		// Any exception is swallowed, so the caller goes on with a null node list and finds no
		// cameras.
		if (cameraRootNode == null) {
			try {
				DOMParser parser = createParser();
				parser.parse(configFileDirectory + cameraXML);
				Document doc = parser.getDocument();
				doc.getDocumentElement().normalize();
				// Keeps the document's child list rather than the root element.
				// getDeviceDataFromDms looks up the ArrayOfCameraStorage element within this list.
				cameraRootNode = doc.getChildNodes();
			}
			catch (Exception e) {
			}
		}
	}
	
	private void openCaseFileIfNeeded() {
		// Cached the same way as the camera file, and retried on the next call if parsing failed.
		if (caseRootNode == null) {
			try {
				DOMParser parser = createParser();
				parser.parse(configFileDirectory + caseNumberXML);
				Document doc = parser.getDocument();
				doc.getDocumentElement().normalize();
				caseRootNode = doc.getChildNodes();
			}
			catch (Exception e) {
			}
		}
	}
	
	// Unlike the two cached files, the channel file is parsed again on every call, and null is
	// returned on any failure. Channel 7 reads SE_Settings-7.xml, with no zero padding.
	private NodeList getChannelFileParser(int channelNum) {
		NodeList retval = null;
		try {
			DOMParser parser = createParser();
			parser.parse(configFileDirectory + channelSettingPrefix + channelNum + xmlSuffix);
			Document doc = parser.getDocument();
			doc.getDocumentElement().normalize();
			retval = doc.getChildNodes();
		}
		catch (Exception e) {
		}
		return retval;
	}
	
	protected String videoFileType = ".jpg";
	// Captures the three-digit camera number in a file name. Channel 5 is stored as retention
	// match field "005" (see the %03d format below), which matches file names containing _Cam005_.
	protected String retentionRegex = "_Cam(\\d{3})_";
	
	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
		log.info("Running runVmsRegexHistogram");
		long tempTime = System.currentTimeMillis();

		// FILENAME_ONLY matches the regex against file names of the .jpg type.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, retentionRegex, RetentionRunType.FILENAME_ONLY);
		log.info("runVmsRegexHistogram call time diff " + (System.currentTimeMillis() - tempTime));
	}
	
	// Groups the channels that share recording drives. A single instance is stored under each of
	// its channels in the channel map.
	protected class Case {
		private String name;
		private Set<String> recordingPaths;
		private Set<Integer> channels;
		
		public Case() {}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Set<String> getRecordingPaths() {
			return recordingPaths;
		}
		public void setRecordingPaths(Set<String> driveLetters) {
			this.recordingPaths = driveLetters;
		}
		public Set<Integer> getChannels() {
			return channels;
		}
		public void setChannels(Set<Integer> channels) {
			this.channels = channels;
		}
		
	}
	
	// Builds the channel-to-Case map from CaseNumbers.xml. A failure in one attribute or one case
	// element is logged, and that item alone is skipped.
	private HashMap<Integer, Case> getVmsCaseNumbers() {
		log.info("Got into getVmsCaseNumbers");
		HashMap<Integer, Case> channelToCase = new HashMap<Integer, Case>();
		if (BasicConfig.isTestSystem())
			configFileDirectory = "C:\\dev\\vms\\crossfire\\Settings\\";
		openCaseFileIfNeeded();

		try {
			// Each child of ArrayOfCCaseDMChannels is one case, and its Name, Channels and Drives
			// children are read.
			NodeList baseCaseArrayList = XmlUtils.getChildrenOfNode("ArrayOfCCaseDMChannels", caseRootNode);
			if (baseCaseArrayList != null) {
				for (int x=0; x<baseCaseArrayList.getLength(); x++) {
					try {
						Node caseNode = baseCaseArrayList.item(x);
						if (caseNode == null || caseNode.getLocalName() == null)
							continue;
						
						NodeList caseAttrList = caseNode.getChildNodes();
						if (caseAttrList == null)
							continue;
						
						String caseName = null;
						String channelNumbers = null;
						Set<Integer> channelNumberList = new HashSet<Integer>();
						Set<String> driveLetterList = new HashSet<String>();
						String driveLetters = null;
						
						Case caseObj = new Case();

						for (int y=0; y<caseAttrList.getLength(); y++) {
							try {
								Node caseAttr = caseAttrList.item(y);
								if (caseAttr == null || caseAttr.getLocalName() == null)
									continue;
								
								log.info("case attr: " + caseAttr.getLocalName() + ": " + caseAttr.getTextContent());
								
								if (caseAttr.getTextContent() != null) {
									switch(caseAttr.getLocalName()) {
									case "Name":
										caseName = FormatUtils.attemptTrim(caseAttr.getTextContent());
										break;
									case "Channels":
										channelNumbers = caseAttr.getTextContent();
										// "\n 1\n 2 3" becomes ",1,2,3". The leading empty token
										// is skipped below, so the set is {1,2,3}.
										channelNumbers = channelNumbers.replaceAll("[\\n\\s]+", ",");
										String[] channels = channelNumbers.split(",");
										for (String channel : channels) {
											if (channel.trim().isEmpty())
												continue;

											// Tokens for which parseInteger returns null are
											// dropped, and the set removes duplicate channels.
											Integer parse = FormatUtils.parseInteger(channel);
											if (parse != null)
												channelNumberList.add(parse);
										}
										break;
									case "Drives":
										driveLetters = caseAttr.getTextContent();
										// Drive lists are split the same way. Entries are trimmed
										// and stored as strings, with duplicates removed by the
										// set.
										driveLetters = driveLetters.replaceAll("[\\n\\s]+", ",");
										String[] drives = driveLetters.split(",");
										for (String drive : drives) {
											if (drive.trim().isEmpty())
												continue;

											driveLetterList.add(drive.trim());
										}
										break;
									}
								}
							}
							catch (Exception e) {
								log.error("CrossFire Case Attribute Exception", e);
							}
						}
						// The name stays null when the case has no Name element. In that case
						// stream names get no case prefix.
						caseObj.setName(caseName);
						caseObj.setChannels(channelNumberList);
						caseObj.setRecordingPaths(driveLetterList);

						// If a channel is listed in two cases, the later case overwrites the
						// earlier one in the map.
						for (Integer channel : channelNumberList) {
							channelToCase.put(channel, caseObj);
						}
					}
					catch (Exception e) {
						log.error("CrossFire Exception", e);
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Case data grab exception", e);
		}

		log.debug(GsonUtils.getPrettyBasicGson().toJson(channelToCase));
		return channelToCase;
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		log.info("Got into getVmsCameraData2");
		if (BasicConfig.isTestSystem())
			configFileDirectory = "C:\\dev\\vms\\crossfire\\Settings\\";
		
		try {
			// Both directory listings are logged only, and a failure in either one does not stop
			// discovery.
			List<String> fileNames = FileSystemUtils.getFileNamesFromDir(raConfig.getWindowsApplicationOrProgramDataFolder());
			log.info("ProgramData: " + GsonUtils.getPrettyBasicGson().toJson(fileNames));
		}
		catch (Exception e) {
			log.error("ProgramData ls exception", e);
		}

		try {
			List<String> fileNames = FileSystemUtils.getFileNamesFromDir(configFileDirectory);
			log.info("VMS Directory: " + GsonUtils.getPrettyBasicGson().toJson(fileNames));
		}
		catch (Exception e) {
			log.error("VMS Directory ls exception", e);
		}
		
		openCameraFileIfNeeded();
		// Built once and reused, so the case file is read only on the first call that reaches this
		// point.
		if (channelToCaseMap == null)
			channelToCaseMap = getVmsCaseNumbers();

		try {
			NodeList baseCameraArrayList = XmlUtils.getChildrenOfNode("ArrayOfCameraStorage", cameraRootNode);
			if (baseCameraArrayList != null) {
				for (int x=0; x<baseCameraArrayList.getLength(); x++) {
					try {
						Node cameraNode = baseCameraArrayList.item(x);
						if (cameraNode == null || cameraNode.getLocalName() == null)
							continue;
						
						NodeList cameraAttrList = cameraNode.getChildNodes();
						if (cameraAttrList == null)
							continue;
						
						// Reset for each camera element. An attribute that is absent keeps its
						// null.
						String ipAddr = null;
						String cameraName = null;
						Double fps = null;
						Boolean enabled = null;
						Integer channelNum = null;
						
						for (int y=0; y<cameraAttrList.getLength(); y++) {
							try {
								Node cameraAttr = cameraAttrList.item(y);
								if (cameraAttr == null || cameraAttr.getLocalName() == null)
									continue;
								
								log.info("camera attr: " + cameraAttr.getLocalName() + ": " + cameraAttr.getTextContent());
								
								if (cameraAttr.getTextContent() != null) {
									switch(cameraAttr.getLocalName()) {
									case "Address":
										ipAddr = FormatUtils.attemptTrim(cameraAttr.getTextContent());
										// An address that fails validateURI becomes null, so this
										// camera is skipped below.
										if (!ValidationUtils.validateURI(ipAddr))
											ipAddr = null;
										break;
									case "LocationDesciption":
										cameraName = FormatUtils.attemptTrim(cameraAttr.getTextContent());
										if (cameraName.isEmpty())
											cameraName = null;
										break;
									case "FrameRate":
										// A stored 1800 gives 30.0 fps.
										fps = FormatUtils.parseDouble(cameraAttr.getTextContent()) / 60; //stored value is scaled by 60
										break;
									case "Enabled":
										// Any text containing "true" counts as enabled. "false"
										// and other text give false.
										enabled = cameraAttr.getTextContent().contains("true");
										break;
									case "ChannelIndex":
										channelNum = FormatUtils.parseInteger(cameraAttr.getTextContent());
										break;
									}
								}
							}
							catch (Exception e) {
								log.error("CrossFire Camera Attribute Exception", e);
							}
						}
						
						log.info("Found camera " + ipAddr + " : " + cameraName);
						// A camera is emitted only with a valid address and a positive channel
						// index.
						if (ipAddr != null && channelNum > 0) {
							Case caseObj = channelToCaseMap.get(channelNum);
							log.error("Case for " + channelNum +  " : " + caseObj);
							Camera camera = null;
							
							InetAddress ipAddress = null;
							try {
								ipAddress = InetAddressUtils.forString(ipAddr);
							} catch (UnknownHostException e) {
								log.warn("Could not get ipAddress for " + ipAddr);
							}
							if (ipAddress == null) {
								// An address that cannot be resolved skips this camera and moves
								// on to the next camera element.
								continue;
							}
							
							// A camera already in the map keeps its name and IP. Only newly added
							// cameras take the LocationDesciption name.
							if (ipToCameraMap.containsKey(ipAddress)) {
								camera = ipToCameraMap.get(ipAddress);
							}
							else {
								camera = new Camera(ipAddress);
								ipToCameraMap.put(ipAddress, camera);
								
								camera.setName(cameraName);
								camera.setIpAddr(ipAddress);
							}
							
							// Channel 4 in a case named Lobby gives "Lobby - CH 4". Without a
							// named case the name is "CH 4".
							String streamName = "CH " + channelNum;
							if (caseObj != null && caseObj.getName() != null)
								streamName = caseObj.getName() + " - " + streamName;
							
							// All the updates below go to the stream that getOrAddStream returns.
							Stream stream = camera.getOrAddStream(new Stream(channelNum, agentVmsName, IDEN_VER));
							// The zero padding makes this field line up with the three digits that
							// retentionRegex captures.
							stream.addRetentionMatchField(String.format("%03d", channelNum));
							if (caseObj != null)
								stream.setRecorderPaths(caseObj.getRecordingPaths());
							// Reads one channel settings file per camera on every discovery run.
							stream.setResolution(getResolution(channelNum));
							stream.setFps(fps);
							stream.setName(streamName);
							stream.setFromVms(true);
							stream.setEnabledInVms(enabled);
							stream.setStreamNumber(channelNum);
							stream.addRefIdentifier(getDmsRef());
						}
					}
					catch (Exception e) {
						log.error("CrossFire Exception", e);
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Camera data grab exception", e);
		}

		return ipToCameraMap;
	}
	
	// Reads Camera_Width and Camera_Height under cSettingsValues. Width 1920 and height 1080 give
	// "1920x1080". The result is null if either value is missing or the file cannot be read.
	private String getResolution(int channelNum) {
		log.info("Got into getResolution");
		String resolution = null;
		if (BasicConfig.isTestSystem())
			configFileDirectory = "C:\\dev\\vms\\crossfire\\Settings\\";
		
		NodeList channelRootNode = getChannelFileParser(channelNum);

		try {
			NodeList channelAttrList = XmlUtils.getChildrenOfNode("cSettingsValues", channelRootNode);
			if (channelAttrList != null) {
				String height = null;
				String width = null;
				for (int x=0; x<channelAttrList.getLength(); x++) {
					try {
						Node channelAttr = channelAttrList.item(x);
						if (channelAttr == null || channelAttr.getLocalName() == null)
							continue;
						
						log.info("channel attr: " + channelAttr.getLocalName() + ": " + channelAttr.getTextContent());
						
						if (channelAttr.getTextContent() != null) {
							switch(channelAttr.getLocalName()) {
							case "Camera_Height":
								height = FormatUtils.attemptTrim(channelAttr.getTextContent());
								break;
							case "Camera_Width":
								width = FormatUtils.attemptTrim(channelAttr.getTextContent());
								break;
							}
						}
					}
					catch (Exception e) {
						log.error("CrossFire Exception", e);
					}
				}
				if (height != null && width != null)
					resolution = width + "x" + height;
			}
		}
		catch (Exception e) {
			log.error("Channel data grab exception", e);
		}

		return resolution;
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("CrossFire VMS");
		String installLocation = getInstallDirectoryLocation();
		// The product version is left unset when the service path cannot be found.
		if (installLocation != null && cameraProcessNames.length > 0) {
			String mainExeLocation = installLocation + cameraProcessNames[0];
			config.setProductVersion(FileSystemUtils.getFileVersion(mainExeLocation));
		}
		return config;
	}
	
	public String getInstallDirectoryLocation() {
		CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("CrossFire.getInstallDirectoryLocation");
		String installLocation = null;
		
		String serviceExeLocation = null;
		try {
			// Win32Exception is logged, and the method then returns null.
			serviceExeLocation = serviceService.getExecutablePathFromServiceName(serviceNames[0]);
		} catch (Win32Exception e) {
			logger.error("Odd, the service exe thing didnt work");
		}
		if (serviceExeLocation != null) {
			// The service executable path is trimmed with a count of 1.
			installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);

			logger.info("Base Install Location From Service = " + installLocation, false);
		}
		// The trailing backslash lets getDmsConfig append an executable name directly.
		if (installLocation != null && !installLocation.endsWith("\\"))
			installLocation += "\\";

		return installLocation;
	}

	@Override
	public String[] getConnectionProcessNames() {
		return cameraProcessNames;
	}
	
	@Override
	public List<WindowsServiceItem> getDmsServices() {
		return getDmsServicesByName(serviceNames, critServiceNames);
	}
}
