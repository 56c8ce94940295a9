/*
 * Talks to a camera's HTTP interface to read device details, upload firmware and change a user's
 * password. Each operation follows the same pattern. An unauthenticated request draws a 401
 * challenge, and authorize pulls out the WWW-Authenticate header. A DigestScheme then turns that
 * challenge and the credentials into an Authorization header, which is added to the same request
 * before it is sent again. Replies are XML, parsed by stringToDom and read by tag name, taking the
 * first matching child of each element.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HikvisionCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static Logger log = CustomLoggerAwareLogger.getLogger(HikvisionCameraService.class.getName());

	// method to convert String to XML document.
	private static Document stringToDom(String xmlSource) throws SAXException, ParserConfigurationException, IOException {
		// Parses the whole reply body, already held in memory, into a DOM tree. A body that is not
		// well-formed XML, or that declares a DOCTYPE, raises SAXException, which every caller
		// catches and logs.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so external entities are never resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new InputSource(new StringReader(xmlSource)));
	}

	// escapes characters that are special in XML text content
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first: "a<b" becomes "a&lt;b", whereas replacing it last
		// would turn the new entity into "a&amp;lt;b". A null value is returned unchanged.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		// Reads /ISAPI/System/deviceInfo and copies the name, model, serial number, MAC address
		// and firmware version onto the camera. Network failures and non-2xx statuses propagate as
		// IOException. Parse and authentication errors are only logged, and the camera's fields
		// are left unchanged.
		String username = credential.getUsername();
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		try {
			String ip = InetAddressUtils.toUriString(camera.getIpAddr());
			CloseableHttpClient httpclient = HttpClients.createDefault();
			CloseableHttpClient bodyHttpClient = HttpClients.createDefault();
			HttpGet httpget = new HttpGet("http://" + ip + "/ISAPI/System/deviceInfo");
			log.info("Requesting : " + httpget.getURI());
			HttpResponse response;
			// This first request carries no credentials; its only purpose is to obtain the digest
			// challenge.
			response = httpclient.execute(httpget);
			Header authHeader = authorize(response);
			// A null header means the camera did not answer 401, so the request is sent again
			// without an Authorization header.
			if (authHeader != null) {
				DigestScheme digestScheme = new DigestScheme();
				digestScheme.processChallenge(authHeader);
				UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
				httpget.addHeader(digestScheme.authenticate(creds, httpget));
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// The request is sent again on a second client. BasicResponseHandler returns the body
			// for 2xx statuses and otherwise throws HttpResponseException, an IOException that
			// propagates out of this method.
			String responseBody = bodyHttpClient.execute(httpget, responseHandler);
			Document doc = stringToDom(responseBody);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("DeviceInfo");
			// Every DeviceInfo element is read in turn, so when there are several, the last one's
			// values are the ones left on the camera.
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					String deviceName = eElement.getElementsByTagName("deviceName")
							.item(0).getTextContent();
					log.info("Device Name :" + deviceName);
					camera.setName(deviceName);
					String model = eElement.getElementsByTagName("model").item(0)
							.getTextContent();
					log.info("Device Model :" + model);
					camera.setCameraModel(model);
					String serialNumber = eElement.getElementsByTagName("serialNumber")
							.item(0).getTextContent();
					log.info("Serial Number :" + serialNumber);
					camera.setSerialNumber(serialNumber);
					String macAddr = eElement.getElementsByTagName("macAddress")
							.item(0).getTextContent();
					log.info("Mac Addr :" + macAddr);
					camera.setMacAddr(macAddr);
					String firmwareVersion = eElement
							.getElementsByTagName("firmwareVersion").item(0)
							.getTextContent();
					log.info("Firmware Version :" + firmwareVersion);
					camera.setCameraFirmwareVersion(firmwareVersion);
				}
			}

		} catch (MalformedURLException | SAXException | ParserConfigurationException
				| MalformedChallengeException | AuthenticationException e) {
			log.error("Error communicating with camera",e);
		}
	}

	/**
	 * Returns the first WWW-Authenticate header only when the status is 401. Any other status,
	 * including 200 from a camera that needs no login, yields null.
	 */
	private Header authorize(HttpResponse response) throws IOException, MalformedChallengeException {
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			Header authHeader = response.getFirstHeader(HttpHeaders.WWW_AUTHENTICATE);
			return authHeader;
		}
		return null;
	}
	/*
	* this is statuscode which is returned in the response when the the firmware upgrade is successful for Hik cameras and reboot is required
	* */
	private static int REBOOT_STATUS_CODE = 7;

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String file) throws IOException {
		// Uploads the firmware file with a digest-authenticated PUT to
		// /ISAPI/System/updateFirmware. When the XML reply reports the reboot status code, it
		// issues a reboot on the same client. Challenge and authentication errors are rethrown
		// wrapped in IOException; XML parse errors are only logged.
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try
		{
			CloseableHttpClient httpclient = HttpClients.createDefault();
			HttpPut firmwareHttpPut = new HttpPut("http://" + ip+"/ISAPI/System/updateFirmware");
			log.info("Requesting : " + firmwareHttpPut.getURI());
			HttpResponse response;
			// Sent without a body to obtain the digest challenge. The same HttpPut object is then
			// given credentials, a content type and the file, and is sent again.
			response = httpclient.execute(firmwareHttpPut);

			Header authHeader = authorize(response);
			DigestScheme digestScheme = new DigestScheme();
			// Requires the bodiless PUT to have been answered with 401 and a challenge header,
			// since authorize returns null for any other status.
			digestScheme.processChallenge(authHeader);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(camera.getUsername(), camera.getPassword());
			File fileToUpload = new File(file);
			firmwareHttpPut.addHeader(digestScheme.authenticate(creds, firmwareHttpPut));
			firmwareHttpPut.addHeader("Content-Type", "application/octet-stream");
			// FileEntity reads the file when the request is sent, so the path must exist and be
			// readable at that point.
			FileEntity entity = new FileEntity(fileToUpload);
			firmwareHttpPut.setEntity(entity);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String res = httpclient.execute(firmwareHttpPut , responseHandler);
			log.info("----------------------------------------");
			if(res!=null) {
				Document doc = null;
				try {
					doc = stringToDom(res);
					doc.getDocumentElement().normalize();
					String statusString ="";
					// Defaults to 0, so a reply without a ResponseStatus element never triggers
					// the reboot.
					int statusCode = 0;
					NodeList nList = doc.getElementsByTagName("ResponseStatus");
					// With several ResponseStatus elements, the last one's code decides whether to
					// reboot.
					for (int i = 0; i < nList.getLength(); i++) {
						Node nNode = nList.item(i);
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;
							statusCode = Integer.parseInt(eElement.getElementsByTagName("statusCode")
									.item(0).getTextContent());
							log.info(statusCode);
							statusString = eElement.getElementsByTagName("statusString")
									.item(0).getTextContent();
							log.info(statusString);
							log.info(eElement.getElementsByTagName("subStatusCode")
									.item(0).getTextContent());
						}
					}
					// The reboot PUT reuses the digest scheme and credentials from the upload
					// challenge, so it is authenticated without a fresh 401 round trip.
					if(statusCode == this.REBOOT_STATUS_CODE){
						//reboot the device
						HttpPut rebootHttpPut = new HttpPut("http://" + ip+"/ISAPI/System/reboot");
						rebootHttpPut.addHeader("Content-Type", "application/octet-stream");
						rebootHttpPut.addHeader(digestScheme.authenticate(creds, rebootHttpPut));
						ResponseHandler<String> rebootResponseHandler = new BasicResponseHandler();
						String rebootRes = httpclient.execute(rebootHttpPut , rebootResponseHandler);
						log.info(rebootRes);
					}
				} catch (ParserConfigurationException | SAXException e) {
					log.error("Error parsing response",e);
				}
			}

		} catch(MalformedChallengeException e){
			log.error("Exception : "+e);
			throw new IOException(e);
		} catch (AuthenticationException e) {
			log.error("Exception : "+e);
			throw new IOException(e);
		}
	}

	/**
	 * Lists users from /ISAPI/Security/users and finds the entry whose userName matches the
	 * credential's username. It then PUTs a User document to that user's id, carrying the current
	 * password as loginPassword, the new one as password and the unchanged userLevel. Returns true
	 * only when the reply body contains OK. Returns false when the user is not found, the camera
	 * answers a non-2xx status, or parsing or authentication fails; other I/O errors propagate.
	 */
	public boolean changePassword(Camera camera, Credential credential, String credentialNew) throws IOException{
		String username = credential.getUsername();
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		String userId = null;
		String userLevel = null;
		try {
			String ip = InetAddressUtils.toUriString(camera.getIpAddr());
			CloseableHttpClient httpclient = HttpClients.createDefault();
			CloseableHttpClient bodyHttpClient = HttpClients.createDefault();
			HttpGet httpget = new HttpGet("http://" + ip + "/ISAPI/Security/users");
			log.info("Requesting : " + httpget.getURI());
			HttpResponse response;
			response = httpclient.execute(httpget);
			Header authHeader = authorize(response);
			DigestScheme digestScheme = new DigestScheme();
			// The GET must have drawn a 401 challenge here, since authorize returns null for any
			// other status.
			digestScheme.processChallenge(authHeader);
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
			httpget.addHeader(digestScheme.authenticate(creds, httpget));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = bodyHttpClient.execute(httpget, responseHandler);
			Document doc = stringToDom(responseBody);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("User");
			for (int i = 0; i < nList.getLength(); i++) {
				Node nNode = nList.item(i);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					String userName = eElement.getElementsByTagName("userName").item(0).getTextContent();
					// The comparison is case-sensitive and the loop stops at the first match, so a
					// duplicate userName later in the list is ignored.
					if(userName.equals(username)){
						userId = eElement.getElementsByTagName("id").item(0).getTextContent();
						userLevel = eElement.getElementsByTagName("userLevel").item(0).getTextContent();
						break;
					}
				}
			}
			log.info("User id: " + userId + " :for username: " + username + ":with user level: " + userLevel);
			if(userId != null){
				CloseableHttpClient putHttpClient = HttpClients.createDefault();
				HttpPut httpPut = new HttpPut("http://" + ip+"/ISAPI/Security/users/" + userId);
				// Every interpolated value goes through escapeXml. The bond IP entry, the empty
				// MAC address and the inherent attribute are fixed values sent with every change.
				String xmlData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><User><id>"+escapeXml(userId)+"</id><userName>"+escapeXml(username)+"</userName><loginPassword>"+escapeXml(password)+"</loginPassword><password>"+escapeXml(credentialNew)+"</password><bondIpList><bondIp><id>1</id><ipAddress>0.0.0.0</ipAddress><ipv6Address>::</ipv6Address></bondIp></bondIpList><macAddress/><userLevel>"+escapeXml(userLevel)+"</userLevel><attribute><inherent/></attribute></User>";
				// The digest scheme from the GET challenge also signs the PUT, avoiding a second
				// unauthenticated request.
				httpPut.addHeader(digestScheme.authenticate(creds, httpPut));
				httpPut.addHeader("Content-type", "application/xml");
				StringEntity stringEntity = new StringEntity(xmlData);
				httpPut.setEntity(stringEntity);
				ResponseHandler<String> responseHandler1 = new BasicResponseHandler();
				String res = putHttpClient.execute(httpPut , responseHandler1);
				log.debug("response: "+res);

				// Success is judged by a substring match on the reply body, so any reply text
				// containing OK counts.
				if(res.contains("OK")) {
					log.debug("Password Change for Hikvision camera: "+ip+" successful");
					return true;
				}
				else
					return false;
			}
			else{
				log.info("Cannot find the user: " + username);
				return false;
			}
		} catch (MalformedURLException | SAXException | ParserConfigurationException
				| MalformedChallengeException | AuthenticationException | HttpResponseException e) {
			log.error("Error communicating with camera",e);
			return false;
		}
	}
}
