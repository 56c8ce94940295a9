/*
 * Reads identity details from a camera over ONVIF and pushes a firmware image to it. Both methods
 * build a URI for port 80 of the camera's IP and open an OnvifDevice with the camera's
 * credentials. addDetails then copies model, firmware version and serial number onto the Camera.
 * upgradeFirmware instead asks the device for an upload URL and POSTs the file there. The methods
 * share no state, and each call opens its own device.
 */
package com.elnoto.firmwareUpgrade.manufacturer.onvif;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.manufacturer.onvif.soap.OnvifDevice;
import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.soap.SOAPException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DefaultOnvifCameraService implements CameraDetailService, FirmwareUpgradeService {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(DefaultOnvifCameraService.class.getName());

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		// String.valueOf turns the protected password into the plain String that OnvifDevice
		// takes.
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		String username = credential.getUsername();
		try {
			URI ip = new URIBuilder().setHost(camera.getIpAddr().getHostAddress()).setPort(80).build();
			OnvifDevice cam = new OnvifDevice(ip, username, password, false);
			camera.setCameraFirmwareVersion(cam.getFirmware());
			camera.setCameraModel(cam.getModel());
			camera.setSerialNumber(cam.getSerialNumber());
			log.debug("Camera Model: " + cam.getModel() + "\n" +
					"Firmware: " + cam.getFirmware() + "\n" +
					"Camera Manufacturer: " + cam.getManufacturer() + "\n" +
					"Camera Serial No: " + cam.getSerialNumber() + "\n" +
					"Hardware Id: " + cam.getHardwareId());
		} catch (ConnectException | SOAPException e) {
			log.error("Device " + camera.getIpAddr() + " might not support onvif", e);
		} catch (URISyntaxException e) {
			log.error("Invalid URI", e);
		}
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String file) throws IOException {
		try {
			String username = camera.getUsername();
			String password = camera.getPassword();
			URI ip = new URIBuilder().setHost(camera.getIpAddress().getHostAddress()).setPort(80).build();
			OnvifDevice cam = new OnvifDevice(ip, username, password, true);
			// upgrade() is called only when the device reports support, and its result is used as
			// the upload URL. If upgrade is unsupported or the result is null, nothing is uploaded
			// and the method returns without error.
			String response = cam.isUpgradeSupported() ? cam.upgrade() : null;
			if (response != null) {
				log.debug(response);
				URIBuilder uri = new URIBuilder(response);
				// The same username and password are added as query parameters on the upload URL
				// the device returned.
				uri.setParameter("username", username).setParameter("password", camera.getPassword());
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri.build());
				// The image is sent as raw bytes, with the file as the whole request body.
				httppost.addHeader("Content-Type", "application/octet-stream");
				File fileToUse = new File(file);
				HttpEntity entity = new FileEntity(fileToUse);
				httppost.setEntity(entity);
				HttpResponse res = httpclient.execute(httppost);
				log.debug("Firmware upgrade res: " + res.getStatusLine());
				// Only a status of 400 or above counts as a rejection; 2xx and 3xx replies are
				// accepted.
				if (res.getStatusLine().getStatusCode() >= 400) {
					throw new IOException("Firmware upload rejected by camera: " + res.getStatusLine());
				}
			}
		} catch (Exception e) {
			log.error("Something went wrong in the upgrade", e);
			throw new IOException("Failed to upgrade firmware of ONVIF camera", e);
		}
	}

	/**
	 * Always throws UnsupportedOperationException, whatever the arguments.
	 */
	public boolean changePassword(Camera camera, Credential credential, String newCredential) throws IOException {
		throw new UnsupportedOperationException("Unsupported Camera");
	}
}
