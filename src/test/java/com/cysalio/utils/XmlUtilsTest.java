/*
 * Parses a small nested XML document before each test and checks that XmlUtils can walk it one
 * level at a time. Each lookup takes a name and a NodeList, and returns the children, a single
 * node, a list of nodes, an attribute or some text beneath it. Tests therefore chain calls
 * downward from the document's own child list. Lookups of absent names are expected to return null
 * at every level.
 */
package com.cysalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The VMS readers walk their config files with these lookups: names match ignoring case,
 * and a missing node gives null rather than an exception.
 */
public class XmlUtilsTest {

	/**
	 * Two DEVICE elements with different ip attributes let a test tell the second match from the
	 * first. The Module element has only an attribute and no children.
	 */
	private static final String XML = "<eDVR><Modules>\n"
			+ "  <Module Version=\"21.6.0\"/>\n"
			+ "  <DEVICE ip=\"10.0.0.1\"><Name>Cam 1</Name></DEVICE>\n"
			+ "  <DEVICE ip=\"10.0.0.2\"><Name>Cam 2</Name></DEVICE>\n"
			+ "</Modules></eDVR>";

	private NodeList root;

	@Before
	public void parse() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The walk starts from the Document's own children, so the first lookup must name the root
		// element eDVR.
		root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).getChildNodes();
	}

	@Test
	public void walksDownByNameIgnoringCase() {
		// EDVR, modules and version each differ in case from the markup's eDVR, Modules and
		// Version.
		NodeList modules = XmlUtils.getChildrenOfNode("modules", XmlUtils.getChildrenOfNode("EDVR", root));
		assertEquals("21.6.0", XmlUtils.getNodeAttr("version", XmlUtils.getNode("Module", modules)));
	}

	@Test
	public void listsEveryMatchingNodeWithItsText() {
		NodeList modules = XmlUtils.getChildrenOfNode("Modules", XmlUtils.getChildrenOfNode("eDVR", root));
		List<Node> devices = XmlUtils.getListOfNode("DEVICE", modules);
		assertEquals(2, devices.size());
		assertEquals("10.0.0.2", XmlUtils.getNodeAttr("ip", devices.get(1)));
		// getNodeValue is given the DEVICE element's child list and returns the text inside its
		// Name element.
		assertEquals("Cam 2", XmlUtils.getNodeValue("Name", devices.get(1).getChildNodes()));
	}

	@Test
	public void missingNodesGiveNull() {
		NodeList modules = XmlUtils.getChildrenOfNode("Modules", XmlUtils.getChildrenOfNode("eDVR", root));
		assertNull(XmlUtils.getNode("Plugins", modules));
		assertNull(XmlUtils.getChildrenOfNode("Plugins", modules));
		// An absent attribute on a node that does exist also gives null, not an empty string.
		assertNull(XmlUtils.getNodeAttr("Build", XmlUtils.getNode("Module", modules)));
		assertNull(XmlUtils.getNodeValue("Plugins", modules));
	}
}
