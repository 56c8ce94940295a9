/*
 * Starts a JDK HttpServer on a free local port at OnvifDevice's device service path. The server
 * parses each SOAP 1.2 request, records it, and answers according to the name of the body's first
 * element, using the answers map. Tests construct OnvifDevice, which contacts the server while it
 * is being constructed. They then check the values it parsed and the requests it sent: the
 * operation elements, a UsernameToken header when credentials are given, and no header when they
 * are empty. Operations with no answer become SOAP faults with status 400, and stopping the server
 * covers the unreachable case.
 */
package com.elnoto.firmwareUpgrade.manufacturer.onvif.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

/**
 * OnvifDevice against an ONVIF device service played by an HTTP server on 127.0.0.1: the SOAP
 * 1.2 requests it sends (operation, WS-Security digest) and how it reads the answers.
 */
public class OnvifDeviceTest {

	/**
	 * The SOAP 1.2 envelope namespace, declared in every answer the server writes.
	 */
	private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";

	private HttpServer server;
	private URI address;
	/** The requests received, in order. */
	private final List<SOAPMessage> requests = new ArrayList<SOAPMessage>();
	/** Answer bodies by operation; an operation not in here gets a SOAP fault. */
	private final java.util.Map<String, String> answers = new java.util.HashMap<String, String>();

	@Before
	public void startDevice() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the address is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(OnvifDevice.DEVICE_SERVICE_PATH, exchange -> {
			String answer;
			int status = 200;
			try {
				MimeHeaders headers = new MimeHeaders();
				// The request's own Content-Type is handed to the message factory, which needs it
				// to read the body.
				headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
				SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL)
						.createMessage(headers, exchange.getRequestBody());
				requests.add(request);
				// The operation is the local name of the body's first child. Whitespace text
				// before the operation element would therefore give a null name and a fault.
				String operation = request.getSOAPBody().getFirstChild().getLocalName();
				answer = answers.get(operation);
				if (answer == null) {
					// An operation with no answer gets status 400 and a Sender fault. The fault
					// test expects the fault's Reason text in the exception message.
					status = 400;
					answer = "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code>"
							+ "<env:Reason><env:Text xml:lang=\"en\">Sender not authorized</env:Text></env:Reason></env:Fault>";
				}
			} catch (SOAPException e) {
				// A body that is not valid SOAP ends the exchange with IOException instead of an
				// answer.
				throw new IOException(e);
			}
			// The envelope declares the env and tds prefixes, so the fragments in answers can use
			// them without declaring them.
			byte[] body = ("<env:Envelope xmlns:env=\"" + ENV + "\" xmlns:tds=\"" + OnvifDevice.TDS + "\">"
					+ "<env:Body>" + answer + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
			// The length is the byte count of the UTF-8 body, not its character count.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// as DefaultOnvifCameraService builds it: host and port, no scheme or path
		address = URI.create("//127.0.0.1:" + server.getAddress().getPort());
		// The firmware version is padded with spaces, and the test expects OnvifDevice to trim
		// them.
		answers.put("GetDeviceInformation", "<tds:GetDeviceInformationResponse>"
				+ "<tds:Manufacturer>Pelco</tds:Manufacturer><tds:Model>IXE20</tds:Model>"
				+ "<tds:FirmwareVersion> 2.8.1 </tds:FirmwareVersion><tds:SerialNumber>S123</tds:SerialNumber>"
				+ "<tds:HardwareId>HW9</tds:HardwareId></tds:GetDeviceInformationResponse>");
	}

	@After
	public void stopDevice() {
		server.stop(0);
	}

	@Test
	public void readsDeviceInformationWithPasswordDigest() throws Exception {
		// With false as the last argument only GetDeviceInformation is sent, one request in all,
		// and upgrade support is reported as false.
		OnvifDevice device = new OnvifDevice(address, "admin", "secret", false);

		assertEquals("Pelco", device.getManufacturer());
		assertEquals("IXE20", device.getModel());
		assertEquals("2.8.1", device.getFirmware());
		assertEquals("S123", device.getSerialNumber());
		assertEquals("HW9", device.getHardwareId());
		assertFalse(device.isUpgradeSupported());
		assertEquals(1, requests.size());

		// The digest is recomputed from the nonce and the created time the request carried, so the
		// check depends on neither the random nonce nor the clock.
		Element token = (Element) requests.get(0).getSOAPHeader()
				.getElementsByTagNameNS(OnvifDevice.WSSE, "UsernameToken").item(0);
		assertEquals("admin", child(token, OnvifDevice.WSSE, "Username").getTextContent());
		Element password = child(token, OnvifDevice.WSSE, "Password");
		assertEquals(OnvifDevice.PASSWORD_DIGEST, password.getAttribute("Type"));
		byte[] nonce = Base64.getDecoder().decode(child(token, OnvifDevice.WSSE, "Nonce").getTextContent());
		String created = child(token, OnvifDevice.WSU, "Created").getTextContent();
		assertEquals(OnvifDevice.passwordDigest(nonce, created, "secret"), password.getTextContent());
		// Base64(SHA-1(nonce + created + password)), worked out independently
		assertEquals("BzGTLRHj8n6V6E/A7cD/IH5xSoG=", OnvifDevice.passwordDigest(
				"abc".getBytes(StandardCharsets.UTF_8), "2024-01-02T03:04:05Z", "secret"));
	}

	@Test
	public void startsUpgradeWithoutCredentials() throws Exception {
		answers.put("GetServiceCapabilities", "<tds:GetServiceCapabilitiesResponse><tds:Capabilities>"
				+ "<tds:Network/><tds:System DiscoveryBye=\"true\" HttpFirmwareUpgrade=\"true\"/>"
				+ "</tds:Capabilities></tds:GetServiceCapabilitiesResponse>");
		answers.put("StartFirmwareUpgrade", "<tds:StartFirmwareUpgradeResponse>"
				+ "<tds:UploadUri>http://127.0.0.1/upload/fw</tds:UploadUri><tds:UploadDelay>PT2S</tds:UploadDelay>"
				+ "<tds:ExpectedDownTime>PT120S</tds:ExpectedDownTime></tds:StartFirmwareUpgradeResponse>");

		// An empty username and password send no security header. With true the device is also
		// asked for its capabilities, and their HttpFirmwareUpgrade attribute decides whether an
		// upgrade is supported.
		OnvifDevice device = new OnvifDevice(address, "", "", true);
		assertTrue(device.isUpgradeSupported());
		// upgrade() returns the UploadUri from the StartFirmwareUpgrade answer.
		assertEquals("http://127.0.0.1/upload/fw", device.upgrade());

		// Three requests in all, the third being StartFirmwareUpgrade in the tds namespace.
		assertEquals(3, requests.size());
		assertEquals("StartFirmwareUpgrade", requests.get(2).getSOAPBody().getFirstChild().getLocalName());
		assertEquals(OnvifDevice.TDS, requests.get(2).getSOAPBody().getFirstChild().getNamespaceURI());
		// Without credentials, every request carries an empty header.
		for (SOAPMessage request : requests) {
			assertNull(request.getSOAPHeader().getFirstChild());
		}
	}

	@Test
	public void reportsFaultsAndUnreachableDevices() throws Exception {
		// no capabilities answer: the device replies with a SOAP fault
		try {
			new OnvifDevice(address, "admin", "wrong", true);
			fail("a SOAP fault must raise SOAPException");
		} catch (SOAPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Sender not authorized"));
		}

		// Once stopped, nothing listens on the port, so the next construction fails to connect.
		server.stop(0);
		try {
			new OnvifDevice(address, "admin", "secret", false);
			fail("an unreachable device must raise IOException");
		} catch (IOException e) {
			// expected: ConnectException
		}
	}

	/**
	 * Returns the first descendant with this namespace and local name, or null when there is none.
	 */
	private static Element child(Element parent, String ns, String name) {
		return (Element) parent.getElementsByTagNameNS(ns, name).item(0);
	}
}
