/*
 * Finds the IndigoVision site database when the class loads and parses it on demand to report
 * cameras and VMS version. A static block tries four registry values in turn, then a default path.
 * prepareXmlFile returns an uncompressed .vdb directly, or decompresses a .vdc into a temp file.
 * openDBFileIfNeeded parses that file into the static rootNode, which all instances share;
 * getDeviceDataFromDms and getDmsConfig call it before reading nodes. getDeviceDataFromDms walks
 * the Site children three times (NVRs, site settings, cameras) and merges each camera into the
 * caller's IP-keyed map.
 */
package com.elnoto.v2.discovery.vms.indigovision;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams.ManagementServerMatch;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams.ManagementStream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.RuntimeService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Reads the local IndigoVision site database to find cameras and the version of the VMS
 * 
 */
@IsInstalled(strategyClass = RegistryInstallStrategy.class, keys = {
		// 32 bit keys
		@RegistryKey(root = 0x80000002, key = "SOFTWARE\\IndigoVision\\Control Center", value="SiteDbPath"),
		@RegistryKey(root = 0x80000002, key = "SOFTWARE\\IndigoVision\\Control Center 4", value="SiteDbPath"),
		
		// 64 bit keys
		@RegistryKey(root = 0x80000002, key = "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center", value="SiteDbPath"),
		@RegistryKey(root = 0x80000002, key = "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center 4", value="SiteDbPath")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class IndigoVisionManagerInfo extends VmsClass {
	
	private static Logger log = Logger.getLogger(IndigoVisionManagerInfo.class.getName());	
	
	// Version number passed with the agent name to every ManagementStream this class creates.
	private final int IDEN_VER = 1;
    // Shared parse cache for all instances: null means not parsed yet, and the constructor resets
    // it so the next call parses again.
    private static NodeList rootNode;
    
    // these are the keys (32 and 64 bit for IndigoVision)
    static final String REG_KEY_32    = "SOFTWARE\\IndigoVision\\Control Center";
    static final String REG_KEY_32_V4 = "SOFTWARE\\IndigoVision\\Control Center 4";
    // note the first path is a different location on 64 bit applications
    static final String REG_KEY_64    = "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center";
    static final String REG_KEY_64_V4 = "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center 4";

    // the value name uses the same name for all
    static final String INSTALL_LOCATION_VALNAME = "SiteDbPath";
    // Used when no registry path produced a file of at least two bytes; openDBFileIfNeeded parses
    // this path directly, without going through prepareXmlFile.
    private static final String defaultXmlFileLocation = "C:\\IndigoVisionDb\\sites.vdc";
    // Set once by the static block; it can point to a temp file holding decompressed text rather
    // than to the database itself.
    private static File xmlFile = null;

    // Both names are matched as substrings of a file's absolute path, not as exact file names.
    private static final String UNCOMPRESSED_FILENAME = "sites.vdb";
    private static final String COMPRESSED_FILENAME = "sites.vdc";
    // Returned by getAgentDmsName.
    private static final String agentVmsName = "IndigoVisionManager";
    
    // Locate the site database through the registry keys, falling back to the default location
	static
	{
		// On a test system only the fixed test folder is searched; the registry is not read.
		if(BasicConfig.isTestSystem())
		{
			String folderloc = "C:\\RACATESTSYSTEM\\";
			xmlFile = prepareXmlFile(new File(folderloc));
		}
		else
		{
			String folderLocFromReg = null;
			// A missing key or value throws, which sets xmlFile to null so the next lookup runs.
			try {
				folderLocFromReg = Advapi32Util.registryGetStringValue(
						WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center", "SiteDbPath") + File.separator;
				xmlFile = prepareXmlFile(new File(folderLocFromReg));
			} catch(Exception e)
			{
				xmlFile = null;
			}

			// Lookup order is Wow6432Node Control Center, Control Center, Wow6432Node Control
			// Center 4, then Control Center 4; each later step runs only while no existing file
			// has been found.
			if(xmlFile == null || !xmlFile.exists())
			{
				try {
					folderLocFromReg = Advapi32Util.registryGetStringValue(
							WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\IndigoVision\\Control Center", "SiteDbPath") + File.separator;
					xmlFile = prepareXmlFile(new File(folderLocFromReg));
				} catch(Exception e)
				{
					xmlFile = null;
				}
			}
			if(xmlFile == null || !xmlFile.exists())
			{
				try {
					folderLocFromReg = Advapi32Util.registryGetStringValue(
							WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Wow6432Node\\IndigoVision\\Control Center 4", "SiteDbPath") + File.separator;
					xmlFile = prepareXmlFile(new File(folderLocFromReg));
				} catch(Exception e)
				{
					xmlFile = null;
				}
			}
			
			if(xmlFile == null || !xmlFile.exists())
			{
				try {
					folderLocFromReg = Advapi32Util.registryGetStringValue(
							WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\IndigoVision\\Control Center 4", "SiteDbPath") + File.separator;
					xmlFile = prepareXmlFile(new File(folderLocFromReg));
				} catch(Exception e)
				{
					xmlFile = null;
				}
			}
		}
		
		// none found, lets use our defaults
		if(xmlFile == null || xmlFile.length() < 2)
		{
			xmlFile = new File(defaultXmlFileLocation);
		}
		log.debug("Xml FIle path is "+ xmlFile.getAbsolutePath());
	}
	
	// Returns the first entry, in listFiles order, whose path contains either name, or null when
	// the folder is null, missing or has no match.
	private static File prepareXmlFile(File folderToCheck) 
	{
		if(folderToCheck == null || !folderToCheck.exists())
			return null;
		
		File outputFile = null;
		for(File potentialXml : folderToCheck.listFiles())
		{
			if(potentialXml.getAbsolutePath().contains(UNCOMPRESSED_FILENAME))
			{
				return potentialXml;
			}
			if(potentialXml.getAbsolutePath().contains(COMPRESSED_FILENAME))
			{
				// When writing fails, the created temp file is still returned and is usually
				// empty, so the static block's length check swaps in the default path.
				String uncompressedText = ZipUtils.lzmaDecompress(potentialXml);
				outputFile = null;
				try {
					outputFile = File.createTempFile("lolol", "lolol");
					FileUtils.writeStringToFile(outputFile, uncompressedText);
				} catch (IOException ex) {
					log.error("", ex);
				}
				return outputFile;
			}
		}
		return null;
	}
	
    // Clears the shared cache, so each new instance makes the next openDBFileIfNeeded call reparse
    // the file.
    public IndigoVisionManagerInfo() {
        this.rootNode = null;
    }

	@Override
	protected String getAgentDmsName() {
		return(agentVmsName);
	}

    // Throws only when the file is missing. Parse errors are logged and leave rootNode null, so a
    // later call tries again.
    private void openDBFileIfNeeded() throws FileNotFoundException {
        if(rootNode == null) {
			if(xmlFile == null || !xmlFile.exists())
			{
				throw new FileNotFoundException("IndigoVisionManagerInfo File Not Found");
			}
	        
			try {
				DOMParser parser = new DOMParser();
				// do not resolve external entities or DTDs
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				parser.parse(xmlFile.getAbsolutePath());
				Document doc = parser.getDocument();
				doc.getDocumentElement().normalize();
	            // Keeps the document's top-level children, so lookups for SiteInfo start from the
	            // document root.
	            rootNode = doc.getChildNodes();
			} catch(Exception e) {
				log.error("", e);
			}

        }
    }
    
    
	// Holds the ID, name and IP address read from one NVR element, keyed by ID in nvrMap.
	private class NvrClass
	{

		private String nvrId;
		private String nvrName;
		private String nvrIpAddr;
		
		public NvrClass(String nvrId, String nvrName, String nvrIpAddr)
		{
			this.nvrId = nvrId;
			this.nvrName = nvrName;
			this.nvrIpAddr = nvrIpAddr;
		}

		public String getNvrId() {
			return nvrId;
		}

		public void setNvrId(String nvrId) {
			this.nvrId = nvrId;
		}

		public String getNvrName() {
			return nvrName;
		}

		public void setNvrName(String nvrName) {
			this.nvrName = nvrName;
		}

		public String getNvrIpAddr() {
			return nvrIpAddr;
		}

		public void setNvrIpAddr(String nvrIpAddr) {
			this.nvrIpAddr = nvrIpAddr;
		}
	}

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		// Counts cameras per NVR ID for the debug log; each NVR found starts at 0, so NVRs with no
		// cameras still appear.
		HashMap<String,Integer> camerasPerNvr = new HashMap<>();

    	try {
			// A missing file is only logged. The parse block below still runs, and any exception
			// there is caught by its own handler, so the map is returned.
			openDBFileIfNeeded();
    	} catch(FileNotFoundException ex) {
    		System.err.println("This shouldnt happen, indigovision manager was detected but file not found");
			log.error("", ex);
    	}

		try {
	    	
			// NVR, Settings and Camera elements are siblings under SiteInfo/Site, so each pass
			// below scans the same list and filters by local name.
			Node SiteInfoNode = XmlUtils.getNode("SiteInfo", rootNode);
			NodeList SiteNodeChildList = XmlUtils.getChildrenOfNode("Site", SiteInfoNode.getChildNodes());
			
			HashMap <String, NvrClass> nvrMap = new HashMap<>(); 

			for(int x = 0; x < SiteNodeChildList.getLength(); x++) {
				Node nvrNode = SiteNodeChildList.item(x);
				if(nvrNode.getLocalName() != null && nvrNode.getLocalName().equals("NVR")) {
					String nvrId = XmlUtils.getNodeAttr("ID", nvrNode);
					String nvrName = XmlUtils.getNodeAttr("Name", nvrNode);
					String nvrIpAddr = ParseTools.grabIpAddress(XmlUtils.getNodeAttr("AccessUrl", nvrNode));
					
					//Create new NVR item and store it in the map. {nvrid, name, IP}
					nvrMap.put(nvrId, new NvrClass(nvrId, nvrName, nvrIpAddr));
					camerasPerNvr.put(nvrId, 0);
				}
			}
			
			// Stays null when the site has no Settings element; with several, the last one wins.
			String primaryNvrId = null;
			// loop through, find primary nvr stuff.
			for(int x = 0; x < SiteNodeChildList.getLength(); x++) {
				Node settingsNode = SiteNodeChildList.item(x);
				if(settingsNode.getLocalName() != null && settingsNode.getLocalName().equals("Settings")) {
					Node primaryNvrNode = XmlUtils.getNode("PrimaryNVR", settingsNode.getChildNodes());
					primaryNvrId = XmlUtils.getNodeAttr("ID", primaryNvrNode);
				}
			}
			
			for(int x = 0; x < SiteNodeChildList.getLength(); x++) {
				Node camNode = SiteNodeChildList.item(x);
				if(camNode.getLocalName() != null && camNode.getLocalName().equals("Camera")) {
					//Gather data for this camera to put into our json data.
					
					
					Integer camNum = null;
					// A missing or non-numeric Number leaves camNum null, which later gives a name
					// such as "[null] Lobby".
					try { camNum = Integer.parseInt(XmlUtils.getNodeAttr("Number", camNode)); } catch(Exception e) { log.error("", e); }
					String trueCameraName = XmlUtils.getNodeAttr("Name", camNode);
					String ipAddr = ParseTools.grabIpAddress(XmlUtils.getNodeAttr("AccessUrl", camNode));
					Boolean isPtzCamera = null;
					String nvrName = null;
					String nvrIp = null;
					// Defaults to the site's primary NVR; a PrimaryNVR in the camera's own
					// Settings overrides it.
					String nvrId = primaryNvrId;
					
					//Check subnodes for settings (if Settings node exists, check PrimaryNvr subnode and that will give us nvrId. Try to match it in the map we built before.
					NodeList SettingsNodeList = XmlUtils.getChildrenOfNode("Settings", camNode.getChildNodes());
					if(SettingsNodeList != null && SettingsNodeList.getLength() > 0)
					{
						Node primaryNvrNode = XmlUtils.getNode("PrimaryNVR", SettingsNodeList);
						if(primaryNvrNode != null)
							nvrId = XmlUtils.getNodeAttr("ID", primaryNvrNode);
						
						// The presence of any PtzType node marks the camera as PTZ; otherwise
						// isPtzCamera stays null, not false.
						Node ptzNode = XmlUtils.getNode("PtzType", SettingsNodeList);
						if(ptzNode != null)
							isPtzCamera = true;
					}

					// The camera's NVR ID should be one collected in the first pass. Otherwise the
					// lookup gives null, and the NVR name and IP stay null.
					NvrClass nvrItem = nvrMap.get(nvrId);
					
					if(nvrItem != null) {
						nvrName = nvrItem.getNvrName();
						nvrIp = nvrItem.getNvrIpAddr();
					}
					
					// For example, number 12 and name "Lobby" give "[12] Lobby", used for both the
					// camera and its stream.
					String generatedStreamName = "["+camNum+"] " + trueCameraName;
					
					Camera camera = null;
					InetAddress ipAddress = null;
					// Cameras whose AccessUrl gives no resolvable address are skipped entirely and
					// are not counted for any NVR.
					try { ipAddress = InetAddressUtils.forString(ipAddr); 
					} catch(UnknownHostException e) 
					{
						log.warn("Could not get ipAddress for "+ipAddr);
					}
					
					if(ipAddress != null)
					{
						// Reusing an existing entry lets this VMS data merge onto a camera already
						// found by other sources.
						if(ipToCameraMap.containsKey(ipAddress)) {
							camera = ipToCameraMap.get(ipAddress);
						} else { 
							camera = new Camera(ipAddress); 
							ipToCameraMap.put(ipAddress, camera);
						}
						
						// A HashMap allows a null key, so cameras with no resolvable NVR ID are
						// counted under null.
						camerasPerNvr.put(nvrId, camerasPerNvr.containsKey(nvrId) ? camerasPerNvr.get(nvrId)+1 : 1);
						camera.setNumber(camNum);
						camera.setName(generatedStreamName);
						camera.addDebugString("IndigoVision Managment VMS");
						camera.addDebugString("File loc:"+xmlFile.getAbsolutePath());
						
						//Connection
						Stream stream = camera.getOrAddStream(new ManagementStream(getDmsNameFromAgent(), IDEN_VER));
						stream.setName(generatedStreamName);
						stream.setIsPTZ(isPtzCamera);
						ManagementServerMatch match = new ManagementServerMatch("IndigoVision", 0);
						stream.addManagementMatch(match);
						
						//reference
						stream.addRefIdentifier(getDmsRef());
						
					}
					
				}
			}			

		} catch(Exception e) {
			log.error("", e);
		}
		new RuntimeService();

		// Logs the per-NVR counts as JSON, for example {"3":5,"7":0}.
		log.debug(GsonUtils.getPrettyBasicGson().toJson(camerasPerNvr));
		// The caller's map is returned, updated in place.
		return ipToCameraMap;
	}

    
	@Override
    public DmsConfigItem getDmsConfig() {
		// An empty item is returned if the database file is missing.
		DmsConfigItem configItem = new DmsConfigItem();
    	try {
			openDBFileIfNeeded();
    	} catch(FileNotFoundException ex) {
    		return configItem;
    	}
    	
		// Set before parsing, so the product name is present even when the node lookups below
		// fail.
		configItem.setProductName("IndigoVision VMS");
		try {
			Node SiteInfoNode = XmlUtils.getNode("SiteInfo", rootNode);
			// The version comes from the Version attribute of the version node under SiteInfo.
			Node VersionInfoNode = XmlUtils.getNode("VersionINfo", SiteInfoNode.getChildNodes());
			configItem.setProductVersion(XmlUtils.getNodeAttr("Version", VersionInfoNode));
			// The server name is the Name attribute of the first Site node.
			Node SiteNode = XmlUtils.getNode("Site", SiteInfoNode.getChildNodes());
			configItem.setServerName(XmlUtils.getNodeAttr("Name", SiteNode));
		} catch(Exception e) {
			log.error("", e);
		}
		return configItem;
    }

	@Override
	public String[] getConnectionProcessNames() 
	{
		// No process names are reported for this VMS.
		return(new String[] {});
	}

	@Override
	public List<WindowsServiceItem> getDmsServices() {
		// No Windows services are reported.
		return(new ArrayList<WindowsServiceItem>());
	}

	@Override
	public void calculateRetentionHistogramsPerCamera(
			Map<InetAddress, Camera> ipToCameraMap)
			throws UnsupportedOperationException {

		// Throws on every call; callers must not rely on retention histograms from this VMS.
		throw new UnsupportedOperationException("Never to be supported");
	}


}
