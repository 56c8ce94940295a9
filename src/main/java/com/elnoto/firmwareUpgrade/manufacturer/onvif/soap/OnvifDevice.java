/*
 * Talks to a camera's ONVIF device service. The constructor fixes the endpoint and then at once
 * calls GetDeviceInformation, plus GetServiceCapabilities when asked. A constructed object
 * therefore already holds the device's answers, and creating one costs one or two network round
 * trips. Every operation goes through call: it builds an empty SOAP 1.2 request for the named
 * operation and adds a fresh WS-Security token when a user name is set. It then POSTs the request
 * and returns the answer body or throws. upgrade is the only request sent after construction.
 */
package com.elnoto.firmwareUpgrade.manufacturer.onvif.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A camera's ONVIF device service, spoken to in SOAP 1.2 over HTTP: its device information
 * (GetDeviceInformation), whether it takes a firmware upload over HTTP (GetServiceCapabilities)
 * and the start of such an upgrade (StartFirmwareUpgrade). When a user name is given, each
 * request carries a WS-Security UsernameToken with a password digest.
 */
public class OnvifDevice {

	/** The device service path ONVIF fixes, used when the address names no path. */
	static final String DEVICE_SERVICE_PATH = "/onvif/device_service";
	/**
	 * Namespace of the device service elements in both requests and answers. text and the
	 * capabilities lookup match on it, so an answer using another namespace yields null fields.
	 */
	static final String TDS = "http://www.onvif.org/ver10/device/wsdl";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String PASSWORD_DIGEST = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
	static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	/**
	 * Each request may wait 10 seconds to connect and 60 seconds on each read before failing with
	 * an IOException.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 60000;
	/**
	 * One shared generator serves all token nonces, which works because SecureRandom is
	 * thread-safe.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Fixed once in the constructor; every call posts to this URI.
	 */
	private final URI endpoint;
	private final String username;
	private final String password;

	private String manufacturer;
	private String model;
	private String firmware;
	private String serialNumber;
	private String hardwareId;
	/**
	 * Stays false when forUpgrade is false, because GetServiceCapabilities is then never asked.
	 */
	private boolean upgradeSupported;

	/**
	 * Reads the device information; with {@code forUpgrade} also whether the device takes a
	 * firmware upload over HTTP.
	 * @param address the device's host and port; the scheme defaults to http and the path to the
	 *        ONVIF device service
	 * @param username empty or null to send no credentials
	 * @throws IOException if the device cannot be reached or answers with an HTTP error
	 * @throws SOAPException if the device answers with a SOAP fault or no SOAP message
	 */
	public OnvifDevice(URI address, String username, String password, boolean forUpgrade) throws IOException, SOAPException {
		String scheme = address.getScheme() == null ? "http" : address.getScheme();
		String path = address.getRawPath() == null || address.getRawPath().isEmpty() ? DEVICE_SERVICE_PATH : address.getRawPath();
		this.endpoint = URI.create(scheme + "://" + address.getRawAuthority() + path);
		this.username = username;
		// A null password is digested as the empty string whenever a user name is given.
		this.password = password == null ? "" : password;

		// Elements missing from the answer become null fields rather than errors.
		SOAPBody info = call("GetDeviceInformation");
		manufacturer = text(info, "Manufacturer");
		model = text(info, "Model");
		firmware = text(info, "FirmwareVersion");
		serialNumber = text(info, "SerialNumber");
		hardwareId = text(info, "HardwareId");

		if (forUpgrade) {
			// Only the first System element counts. Its HttpFirmwareUpgrade attribute must read
			// "true" in any letter case. A missing attribute reads as "" and so as false.
			NodeList system = call("GetServiceCapabilities").getElementsByTagNameNS(TDS, "System");
			upgradeSupported = system.getLength() > 0
					&& Boolean.parseBoolean(((Element) system.item(0)).getAttribute("HttpFirmwareUpgrade").trim());
		}
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getFirmware() {
		return firmware;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getHardwareId() {
		return hardwareId;
	}

	/**
	 * @return whether the device said it takes a firmware upload over HTTP; always false unless
	 *         constructed for an upgrade
	 */
	public boolean isUpgradeSupported() {
		return upgradeSupported;
	}

	/**
	 * Asks the device to start a firmware upgrade (StartFirmwareUpgrade). The device then waits
	 * for the firmware image to be POSTed to the returned URI.
	 * @return the upload URI the device gave, or null if it gave none
	 */
	public String upgrade() throws IOException, SOAPException {
		// Returns null when the answer has no UploadUri, so a caller must check before posting the
		// image.
		return text(call("StartFirmwareUpgrade"), "UploadUri");
	}

	/**
	 * Sends a request whose body is the empty device service element of the given name.
	 * @return the body of the device's answer
	 */
	private SOAPBody call(String operation) throws IOException, SOAPException {
		// A new message with an empty header and body is built for every call.
		SOAPMessage request = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
		// The token is built per request, so each request carries its own nonce and Created time.
		if (username != null && !username.isEmpty()) {
			addUsernameToken(request);
		}
		// The body is only the empty operation element, for example <tds:GetDeviceInformation/>.
		// None of the three operations sent here takes arguments.
		request.getSOAPBody().addChildElement(operation, "tds", TDS);
		// saveChanges fills in the message's MIME headers, including its Content-Type, which the
		// loop below copies onto the connection.
		request.saveChanges();

		HttpURLConnection conn = (HttpURLConnection) endpoint.toURL().openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			Iterator<?> headers = request.getMimeHeaders().getAllHeaders();
			while (headers.hasNext()) {
				MimeHeader header = (MimeHeader) headers.next();
				conn.setRequestProperty(header.getName(), header.getValue());
			}
			// Closing the output stream ends the request body before the response is read.
			try (OutputStream out = conn.getOutputStream()) {
				request.writeTo(out);
			}

			// getResponseCode completes the exchange and gives the status, whether or not it is an
			// error.
			int status = conn.getResponseCode();
			String contentType = conn.getContentType();
			// An answer that is not XML, such as an HTML error page, is reported as an HTTP error
			// without being parsed.
			if (contentType == null || !contentType.toLowerCase().contains("xml")) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " from " + endpoint);
			}
			MimeHeaders responseHeaders = new MimeHeaders();
			responseHeaders.addHeader("Content-Type", contentType);
			SOAPMessage response;
			// Status 400 and above is read from the error stream, because getInputStream throws
			// for such statuses and a SOAP fault could not be read from it.
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				response = MessageFactory.newInstance(SOAPConstants.DYNAMIC_SOAP_PROTOCOL).createMessage(responseHeaders, in);
				// reads the whole answer before the stream closes
				response.getSOAPPart().getEnvelope();
			}
			SOAPBody body = response.getSOAPBody();
			// The fault is checked before the status, so an error status carrying a fault reports
			// its fault string rather than a bare HTTP error.
			if (body.hasFault()) {
				throw new SOAPException(operation + " failed on " + endpoint + ": " + body.getFault().getFaultString());
			}
			// An XML answer without a fault but with status 300 or above still fails here.
			if (status >= 300) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage() + " from " + endpoint);
			}
			return body;
		} finally {
			// disconnect runs on every path. The returned body was fully parsed before the stream
			// closed, so it stays usable after this.
			conn.disconnect();
		}
	}

	/**
	 * Adds the WS-Security header with a UsernameToken: the password is sent as
	 * Base64(SHA-1(nonce + created + password)).
	 */
	private void addUsernameToken(SOAPMessage request) throws SOAPException {
		// 16 random bytes per token. The raw bytes feed the digest, and their base64 text goes
		// into the Nonce element.
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		// Instant.toString gives UTC ISO-8601 text, and truncating drops fractional seconds. The
		// device must see exactly the string that was digested, which is why one variable serves
		// both.
		String created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

		// The wsu namespace is declared on Security so the Created element below can use its
		// prefix.
		SOAPElement security = request.getSOAPHeader().addChildElement("Security", "wsse", WSSE);
		security.addNamespaceDeclaration("wsu", WSU);
		SOAPElement token = security.addChildElement("UsernameToken", "wsse");
		token.addChildElement("Username", "wsse").addTextNode(username);
		// The Password text is the digest, never the clear password, and its Type attribute marks
		// it as a digest.
		token.addChildElement("Password", "wsse").addTextNode(passwordDigest(nonce, created, password))
				.setAttribute("Type", PASSWORD_DIGEST);
		token.addChildElement("Nonce", "wsse").addTextNode(Base64.getEncoder().encodeToString(nonce))
				.setAttribute("EncodingType", BASE64_BINARY);
		token.addChildElement("Created", "wsu").addTextNode(created);
	}

	/**
	 * The order is fixed: raw nonce bytes, then created, then password, both of those as UTF-8.
	 * The device recomputes the same hash to check it, so changing the order or the encoding
	 * breaks authentication.
	 */
	static String passwordDigest(byte[] nonce, String created, String password) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(nonce);
			sha1.update(created.getBytes(StandardCharsets.UTF_8));
			sha1.update(password.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sha1.digest());
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 is an algorithm every Java platform must provide, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
	}

	/** @return the trimmed text of the first device service element of that name, or null */
	private static String text(SOAPBody body, String name) {
		NodeList nodes = body.getElementsByTagNameNS(TDS, name);
		// Matches elements at any depth in the body by namespace and local name; surrounding
		// whitespace is trimmed from the text.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
