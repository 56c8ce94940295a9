/*
 * Static helpers that search only the nodes directly in a given list, never their descendants, and
 * match element or attribute names through hasName. getChildrenOfNode and getNodeValue(String,
 * NodeList) build on getNode, so a caller can step down a tree one level per call, e.g.
 * getNodeValue("name", getChildrenOfNode("device", doc.getChildNodes())).
 */
package com.cysalio.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lookups in a parsed DOM. Names are compared ignoring case and any namespace prefix. A lookup
 * that finds nothing, or is given null, returns null.
 */
public class XmlUtils {

	/**
	 * @return the first node in the list with that name
	 */
	public static Node getNode(String name, NodeList nodes) {
		if (nodes == null) {
			return null;
		}
		// Scans in list order and stops at the first match, so a later node with the same name is
		// never returned.
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (hasName(node, name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * @return the children of the first node in the list with that name
	 */
	public static NodeList getChildrenOfNode(String name, NodeList nodes) {
		Node node = getNode(name, nodes);
		// A missing node gives null rather than an empty list, so callers that chain lookups must
		// check for null; getNode itself accepts null and returns null.
		return node == null ? null : node.getChildNodes();
	}

	/**
	 * @return every node in the list with that name, in document order (empty if there are none)
	 */
	public static List<Node> getListOfNode(String name, NodeList nodes) {
		// A null list gives null, while a list with no matches gives an empty list.
		if (nodes == null) {
			return null;
		}
		List<Node> found = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (hasName(node, name)) {
				found.add(node);
			}
		}
		return found;
	}

	/**
	 * @return the value of the node's attribute with that name
	 */
	public static String getNodeAttr(String attrName, Node node) {
		if (node == null) {
			return null;
		}
		// Only element nodes carry attributes; other node types give null here.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes == null) {
			return null;
		}
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (hasName(attribute, attrName)) {
				return attribute.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * @return the text of the node: the value of its first text or CDATA child
	 */
	public static String getNodeValue(Node node) {
		if (node == null) {
			return null;
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only the first text or CDATA child counts, so <a>x<b/>y</a> gives x, and indentation
			// whitespace before a child element is returned as it is; elements and entity
			// references are skipped.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				return child.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * @return the text of the first node in the list with that name
	 */
	public static String getNodeValue(String name, NodeList nodes) {
		return getNodeValue(getNode(name, nodes));
	}

	private static boolean hasName(Node node, String name) {
		if (node == null || name == null) {
			return false;
		}
		// getLocalName is null for nodes built without namespace support, so the qualified name is
		// used instead.
		String nodeName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
		if (nodeName == null) {
			return false;
		}
		// Drops any prefix, so soap:Body matches body, Body or BODY.
		int colon = nodeName.indexOf(':');
		if (colon >= 0) {
			nodeName = nodeName.substring(colon + 1);
		}
		return nodeName.equalsIgnoreCase(name);
	}
}
