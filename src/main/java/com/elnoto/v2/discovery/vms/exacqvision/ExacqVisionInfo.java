/*
 * Reads cameras from the exacqVision XML configuration. getDeviceDataFromDms lists the .xml files
 * in the install directory, opens each through openDBFileIfNeeded into rootNode, and walks the DOM
 * recursively with addCameras. A matching element with a usable address creates or updates a
 * Camera in the caller's map and gets one Stream, keyed by its ID plus the agent's DMS name.
 * rootNode and openedFilePath are instance state shared across these calls, which is why the entry
 * points are synchronized. xmlFileLocation is static, so every instance shares it.
 */
package com.elnoto.v2.discovery.vms.exacqvision;

import com.cysalio.utils.XmlUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base for the exacqVision server on either OS. The server keeps its configuration in XML files
 * (root element eDVR) in its install directory, {@link #xmlFileLocation}, which the subclass sets.
 * <p>
 * Cameras are read from every XML file there: each element whose name contains "camera", "cam"
 * or "device" (ignoring case) and that has an IP address literal in an attribute or child element
 * named IP, IPAddress, IPAddr, Address or Host is a camera. Its other values come from attributes
 * or child elements of the same element: Name or DisplayName, MAC or MACAddress, Model,
 * Manufacturer or Vendor, Firmware or FirmwareVersion, ID or Id (the stream key), Enabled or Enable.
 * Each such element gives one stream of the camera, whose retention match field is its ID (or
 * the address when it has none); video files are matched on that key ({@link #exacqRegex}).
 */
public abstract class ExacqVisionInfo extends VmsClass {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ExacqVisionInfo.class.getName());

	private static final String AGENT_VMS_NAME = "Exacq";
	/**
	 * Version given to every Stream this class creates.
	 */
	private static final Integer IDEN_VER = 1;

	private static final List<String> ADDRESS_NAMES = Arrays.asList("IP", "IPAddress", "IPAddr", "Address", "Host");
	private static final List<String> NAME_NAMES = Arrays.asList("Name", "DisplayName");
	private static final List<String> MAC_NAMES = Arrays.asList("MAC", "MACAddress");
	private static final List<String> MODEL_NAMES = Arrays.asList("Model");
	private static final List<String> MANUFACTURER_NAMES = Arrays.asList("Manufacturer", "Vendor");
	private static final List<String> FIRMWARE_NAMES = Arrays.asList("Firmware", "FirmwareVersion");
	private static final List<String> ID_NAMES = Arrays.asList("ID");
	private static final List<String> ENABLED_NAMES = Arrays.asList("Enabled", "Enable");

	/** The server's install directory, where its XML files are; set by the subclass. */
	protected static String xmlFileLocation;

	/** The children of the document last opened by {@link #openDBFileIfNeeded(String)}, or null. */
	protected NodeList rootNode;
	/** The file rootNode was read from. */
	private String openedFilePath;

	/** Extension of the video files. */
	protected String videoFileType = ".ps";
	/** Matches a video file name; group 1 is the stream key (the camera ID) it starts with. */
	protected String exacqRegex = "^([0-9a-f]+)[-_]";

	@Override
	protected String getAgentDmsName() {
		return AGENT_VMS_NAME;
	}

	/**
	 * @return the contents of the file, or "" when it cannot be read
	 */
	protected abstract String readXmlFile(String filePath);

	/**
	 * @return the XML files in {@link #xmlFileLocation}, by name; empty when the directory cannot
	 *         be listed
	 */
	protected List<String> getXmlFilePaths() {
		List<String> paths = new ArrayList<>();
		// With no location set there are no files and so no cameras.
		if (xmlFileLocation == null) {
			return paths;
		}
		// The extension test ignores case, so CONFIG.XML is included.
		File[] files = new File(xmlFileLocation).listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files == null) {
			log.warn("Cannot list the exacqVision directory " + xmlFileLocation);
			return paths;
		}
		for (File file : files) {
			paths.add(file.getPath());
		}
		// Sorted so files are read in the same order each time; a camera found in several files
		// ends with the values of the later files.
		Collections.sort(paths);
		return paths;
	}

	/**
	 * Reads the file into {@link #rootNode} unless it is the one already read. When it cannot be
	 * read or parsed, rootNode is null.
	 */
	protected synchronized void openDBFileIfNeeded(String filePath) {
		// The parse is reused only when it succeeded for the same path. Otherwise both fields are
		// cleared first, so a failed read or parse never leaves an older file's nodes in rootNode.
		if (rootNode != null && filePath.equals(openedFilePath)) {
			return;
		}
		rootNode = null;
		openedFilePath = null;
		String xml = readXmlFile(filePath);
		// Null or blank contents count as unreadable, which covers the "" that readXmlFile returns
		// on failure.
		if (xml == null || xml.trim().isEmpty()) {
			log.warn("Could not read " + filePath);
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing together with disallowing DOCTYPE rejects any file that carries a
			// DTD. Such a file fails to parse and is skipped.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			// Merges adjacent text nodes, so child element values are read whole.
			doc.getDocumentElement().normalize();
			// The document's child nodes, so the walk starts at the root element.
			rootNode = doc.getChildNodes();
			openedFilePath = filePath;
		} catch (Exception e) {
			log.error("Could not parse " + filePath, e);
		}
	}

	/**
	 * Adds the cameras of every XML file of the server (see the class comment); a camera already
	 * in the map gets the stream and the values found.
	 */
	@Override
	public synchronized Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
		for (String filePath : getXmlFilePaths()) {
			openDBFileIfNeeded(filePath);
			// An unreadable or unparsable file is skipped and the other files are still read.
			if (rootNode == null) {
				continue;
			}
			try {
				// A failure inside one file's walk is logged; cameras already added from that file
				// stay in the map.
				addCameras(rootNode, ipToCameraMap);
			} catch (Exception e) {
				log.error("Error reading cameras from " + filePath, e);
			}
		}
		// Returns the caller's own map, so the caller keeps building on it.
		return ipToCameraMap;
	}

	private void addCameras(NodeList nodes, Map<InetAddress, Camera> ipToCameraMap) {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// An element that is camera-like but has no usable address is searched deeper like any
			// other. For example, <Cameras> contains "cam" but has no IP, so its <Camera IP=...>
			// children are still reached.
			InetAddress ip = isCameraElement(node) ? getAddress(node) : null;
			if (ip != null) {
				// A camera element's own children are not searched further.
				addCamera(node, ip, ipToCameraMap);
			} else {
				addCameras(node.getChildNodes(), ipToCameraMap);
			}
		}
	}

	private static boolean isCameraElement(Node node) {
		String name = (node.getLocalName() != null ? node.getLocalName() : node.getNodeName()).toLowerCase();
		// "cam" already covers "camera", so names such as CameraList, DeviceGroup or webcam all
		// count.
		return name.contains("cam") || name.contains("device");
	}

	private static InetAddress getAddress(Node node) {
		String address = getValue(node, ADDRESS_NAMES);
		if (address == null) {
			return null;
		}
		try {
			InetAddress ip = InetAddressUtils.forString(address);
			return ip.isAnyLocalAddress() ? null : ip;
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * @return the trimmed value of the first of the names found as an attribute or a child element
	 *         of the node, or null
	 */
	private static String getValue(Node node, List<String> names) {
		for (String name : names) {
			// The child element is read only when getNodeAttr gives null. A non-null blank
			// attribute moves on to the next name without checking the child element of the same
			// name.
			String value = XmlUtils.getNodeAttr(name, node);
			if (value == null) {
				value = XmlUtils.getNodeValue(name, node.getChildNodes());
			}
			if (value != null && !value.trim().isEmpty()) {
				return value.trim();
			}
		}
		return null;
	}

	private void addCamera(Node node, InetAddress ip, Map<InetAddress, Camera> ipToCameraMap) {
		// Looked up by address, so a camera already in the map, from another file or another DMS,
		// is updated in place.
		Camera camera = ipToCameraMap.get(ip);
		if (camera == null) {
			camera = new Camera(ip);
			ipToCameraMap.put(ip, camera);
		}

		String name = getValue(node, NAME_NAMES);
		String mac = getValue(node, MAC_NAMES);
		String model = getValue(node, MODEL_NAMES);
		String manufacturer = getValue(node, MANUFACTURER_NAMES);
		String firmware = getValue(node, FIRMWARE_NAMES);
		String enabled = getValue(node, ENABLED_NAMES);
		String key = getValue(node, ID_NAMES);
		if (key == null) {
			key = ip.getHostAddress();
		}

		// Only values that were found overwrite; missing ones keep what the camera already had.
		if (name != null) camera.setName(name);
		if (mac != null) camera.setMacAddr(mac);
		if (model != null) camera.setModel(model);
		if (manufacturer != null) camera.setManufacturer(manufacturer);
		if (firmware != null) camera.setCameraFirmwareVersion(firmware);

		// Stream identity is the key, an underscore and the agent's DMS name; ID 1a2b gives
		// "1a2b_" plus that name. The stream returned by getOrAddStream is the one filled below.
		Stream stream = camera.getOrAddStream(new Stream(IDEN_VER, key + "_" + getDmsNameFromAgent()));
		stream.setVmsName(getDmsNameFromAgent());
		// Set even when null, so the stream takes the element's name or no name.
		stream.setName(name);
		Set<String> retentionMatchFields = new HashSet<>();
		retentionMatchFields.add(key);
		// Replaces the set each time. This key is what group 1 of exacqRegex is matched against in
		// video file names.
		stream.setRetentionMatchFields(retentionMatchFields);
		if (enabled != null) {
			// "1", "true" or "yes" (the words in any case) mean enabled; any other value means
			// disabled. With no value, the setting is left as it was.
			stream.setEnabledInVms(enabled.equals("1") || enabled.equalsIgnoreCase("true") || enabled.equalsIgnoreCase("yes"));
		}
		stream.setFromVms(true);
		stream.addRefIdentifier(getDmsRef());
	}
}
