/*
 * Reads the camera setup of the ACTi VMS from two XML files in its install directory: a storage
 * file with the retention goal in days and the recording storage ids, and a device file with each
 * camera's name, firmware, id, model, host and channel. The constructor resolves both paths, from
 * fixed test paths on a test system or otherwise from the InstallLocation registry value.
 * getDeviceDataFromDms merges what it parses into the caller's address-to-camera map, creating a
 * Camera for each unknown address and updating one Stream per device. Retention histograms are
 * delegated to runVmsRegexHistogram with a path pattern, and the remaining overrides return fixed
 * product, service and process names.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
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

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Details about the Acti vms system
 */
@Windows
@IsInstalled(strategyClass=ServiceInstallStrategy.class,services={@Service(name="ActiveMediaServer")})
@Default
@VMS
@ApplicationScoped
@SuppressWarnings("restriction")
public class ActiInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ActiInfo.class.getName());
	// Version tag passed to every Stream this class creates.
	private static final Integer IDEN_VER = 1;
	@Override
	protected String getAgentDmsName() { return agentVmsName; }  
	private static final String agentVmsName = "Acti VMS";
	
	// Both paths stay null when neither registry lookup returns an install location.
	private String xmlFileLocation;
	private String recordingXmlFileLocation;

	private final static String INSTALL_REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\InstallShield_{E45CC458-E0A2-4E24-87F1-E6DF4F552F44}";
	private final static String INSTALL_REG_KEY_32 = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\InstallShield_{E45CC458-E0A2-4E24-87F1-E6DF4F552F44}";
	private final static String INSTALL_LOCATION_VAL_NAME = "InstallLocation";

	public ActiInfo()
	{
		if (BasicConfig.isTestSystem())
		{
			xmlFileLocation = "C:/racatestsystem/DeviceConfig.xml";
			recordingXmlFileLocation = "C:/racatestsystem/StorageConfig.xml";
		}
		else
		{
			String installLoc = null;
			try
			{
				// A missing key or value makes the lookup throw; the Wow6432Node key is tried
				// first, then the plain key.
				installLoc = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, 
						INSTALL_REG_KEY_64, INSTALL_LOCATION_VAL_NAME);
				
			}
			catch (Exception ex)
			{
				try
				{
					installLoc = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, 
							INSTALL_REG_KEY_32, INSTALL_LOCATION_VAL_NAME);					
				}
				catch (Exception ex2)
				{
				
				}
				
			}

			if (installLoc != null)
			{
				// xmlFileName and recordingXmlFilename are declared further down, but instance
				// field initializers run before the constructor body, so they are already set
				// here.
				xmlFileLocation = installLoc + "/DataSource/" + xmlFileName;
				recordingXmlFileLocation = installLoc + "/DataSource/" + recordingXmlFilename;
				
			}
			
		}
		log.info("Acti file: " + xmlFileLocation);
	}
	
	private final String[] serviceNames = {"ActiveMediaServer"};
	private final String[] critServiceNames = {"ActiveMediaServer"};
	private final String[] cameraProcessNames = {"ActiveMediaServer.exe"};
	
	private final String xmlFileName = "DeviceConfig.xml";
	private final String recordingXmlFilename = "StorageConfig.xml";

	/**
	 * Parses the given XML file and returns its top-level nodes, or null if
	 * the file is missing or cannot be parsed.
	 */
	private NodeList openDBFile(String dbfilePath) {
		// A missing file yields null without any parse attempt.
		if (FileSystemUtils.FileExists(dbfilePath))
		{
			log.info("Acti Location: " + dbfilePath);

			log.info("Acti filesize: " + new File(dbfilePath).length() + " bytes", false);

			try 
			{ 
				DOMParser parser = new DOMParser();
				// External entities and the external DTD are not loaded, so parsing reads only the
				// named file.
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(dbfilePath);

				Document doc = parser.getDocument();
				// Merges adjacent text nodes so each element value can be read as a single node.
				doc.getDocumentElement().normalize();

				NodeList rootNode = doc.getChildNodes();
				return rootNode;
			}
			catch (Exception e) {
				log.error("", e);	
			}		
		}
		
		return null;
	}
	
	@Override
	public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToDeviceMap)
	{
		
		// Stays null when the storage file or its KeepDays value cannot be read, and is then
		// passed to every stream as null.
		Long retentionDayGoal = null;
		Set<String> recorderPaths = new HashSet<String>();
		try 
		{ // we need to pull the retention goal from this file
			NodeList storageRootNode = openDBFile(recordingXmlFileLocation);
			// A failure to find StorageConfig or RecordingKeepDays lands in the outer catch and
			// leaves both the retention goal and the recorder paths unset.
			Node storageConfigNode = XmlUtils.getNode("StorageConfig", storageRootNode);
			Node recordingKeepDaysNode = XmlUtils.getNode("RecordingKeepDays", storageConfigNode.getChildNodes());
			Node keepDaysNode = XmlUtils.getNode("KeepDays", recordingKeepDaysNode.getChildNodes());
			try 
			{
				// This inner catch means a bad KeepDays value costs only the goal; recording paths
				// are still read.
				retentionDayGoal = Long.parseLong(XmlUtils.getNodeValue(keepDaysNode));
			}
			catch (Exception e) { log.error("Exception grabbing retention goal", e); }

			// also pull the recording paths
			try
			{
				Node storagesNode = XmlUtils.getNode("Storages", storageConfigNode.getChildNodes());
				java.util.List<Node> storageNodes = XmlUtils.getListOfNode("Storage", storagesNode.getChildNodes());
				for (Node storageNode : storageNodes)
				{
					// Recorder paths are the id attributes of the Storage nodes, collected as a
					// set so repeated ids are kept once.
					recorderPaths.add(XmlUtils.getNodeAttr("id", storageNode));
				}
			}
			catch (Exception e) { log.error("Exception grabbing recording drives", e); }
		}
		catch (Exception e) { log.error("Exception grabbing storage params for Acti", e); }
		
		// Camera parsing goes ahead even if the storage settings failed.
		NodeList rootNode = openDBFile(xmlFileLocation);

		try 
		{
			// get the device node
			Node deviceConfigNode = XmlUtils.getNode("DeviceConfig", rootNode);
			// get the list of device nodes
			Node devicesNode = XmlUtils.getNode("Devices", deviceConfigNode.getChildNodes());
			java.util.List<Node> deviceNodes = XmlUtils.getListOfNode("Device", devicesNode.getChildNodes());
			for (Node dev : deviceNodes)
			{
				// extract values and put in an object
				String firmwareVersion = XmlUtils.getNodeValue(XmlUtils.getNode("FirmwareVersion", dev.getChildNodes()));
				String cameraName      = XmlUtils.getNodeValue(XmlUtils.getNode("Name", dev.getChildNodes()));
				Integer id = null;
				try
				{
					// id stays null when the attribute is missing or not an integer; the channel
					// number below is handled the same way.
					id = Integer.parseInt(XmlUtils.getNodeAttr("id", dev));
				}
				catch (Exception e) {}
				String model = XmlUtils.getNodeAttr("id", XmlUtils.getNode("Product", dev.getChildNodes()));
				Integer channelNumber = null;

				Node connectionNode = XmlUtils.getNode("Connection", dev.getChildNodes());
				String ipAddr = XmlUtils.getNodeValue(XmlUtils.getNode("HostName", connectionNode.getChildNodes()));
				try
				{
					channelNumber = Integer.parseInt(XmlUtils.getNodeValue(XmlUtils.getNode("ChannelNumber", connectionNode.getChildNodes())));
				}
				catch (Exception e) {}	

				Camera camera = null;
				InetAddress ipAddress;
				try
				{
					// An unresolvable host skips only this device.
					ipAddress = InetAddressUtils.forString(ipAddr);
				}
				catch (UnknownHostException e)
				{
					log.error("Could not get address for " + ipAddr);
					continue;
				}
					
				// Existing cameras, possibly found by other sources, are reused and their fields
				// overwritten with VMS values.
				if (ipToDeviceMap.containsKey(ipAddress))
				{
					camera = ipToDeviceMap.get(ipAddress);
				}
				else
				{
					camera = new Camera(ipAddress);
					ipToDeviceMap.put(ipAddress, camera);
				}

				camera.setName(cameraName);
				camera.setFirmwareVersion(firmwareVersion);
				camera.setNumber(id);
				camera.setModel(model);

				// The following setters act on the stream returned by getOrAddStream, keyed by
				// channel number, VMS name and version.
				Stream stream = camera.getOrAddStream(new Stream(channelNumber,getDmsNameFromAgent(),IDEN_VER));
				stream.setStreamNumber(channelNumber);
				stream.setRecorderPaths(recorderPaths);
				stream.setRetentionDayGoal(retentionDayGoal);
				// Zero-pads the device id to two digits to match recording names, e.g. id 7 gives
				// "07" and 12 gives "12".
				stream.addRetentionMatchField(String.format("%02d", id));
				stream.setName(cameraName);
				stream.setFromVms(true);
				stream.addRefIdentifier(getDmsRef());
			}
		} 
		catch (Exception e) {
			// An error stops the loop; devices handled before it remain in the map.
			log.error("Error parsing camera xml", e);		
		}						
	
		return ipToDeviceMap;
	}
	
	// Captures the digits after "channel" when they are followed by a backslash and "0x", e.g.
	// "D:\rec\channel07\0x1A.raw" captures "07"; at least one character must come before
	// "channel".
	private final String actiRegex = ".+channel(\\d+)\\\\0x.*";
	private final String videoFileType = ".raw";

	@Override
	public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
			throws UnsupportedOperationException
	{
		// Matches against both file name and path, counting only files of type .raw.
		runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, actiRegex, RetentionRunType.FILENAME_AND_PATH);
	}
	
	@Override
	public DmsConfigItem getDmsConfig() 
	{
		DmsConfigItem config = new DmsConfigItem();
		try
		{
			// Only the product name is filled in.
			config.setProductName("ACTi");
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		
		return config;
	}

	@Override
	public String[] getConnectionProcessNames() {
		// Process names that hold camera connections for this VMS.
		return this.cameraProcessNames;
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		// ActiveMediaServer is both the monitored service and the critical one.
		return this.getDmsServicesByName(this.serviceNames, this.critServiceNames);
	}
}
