/*
 * Reads the model, serial number and firmware version from a camera's getparam.cgi endpoint and
 * uploads firmware to its upgrade.cgi endpoint. Both use a preemptive HTTP Basic header built from
 * the username and password. The details come from three separate GETs, and each reply is matched
 * against precompiled patterns that capture the quoted value after the parameter name. The upload
 * is a multipart POST whose outcome is decided by keywords in the reply body; password change
 * throws UnsupportedOperationException.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("Duplicates")
public class VivotekCameraService implements CameraDetailService, FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(VivotekCameraService.class.getName());

	/**
	 * The group captures everything after the leading spaces up to the last quote in the input.
	 * For system_info_modelname='  X1', the captured value is X1.
	 */
	private static final String MODEL_REGEX = "system_info_modelname='\\s*(.*)'";
	private static final String FW_VERSION_REGEX = "system_info_firmwareversion='\\s*(.*)'";
	private static final String SERIAL_NUMBER_REGEX = "system_info_serialnumber='\\s*(.*)'";

	private static final Pattern modelPattern = Pattern.compile(MODEL_REGEX);
	private static final Pattern firmwarePattern = Pattern.compile(FW_VERSION_REGEX);
	private static final Pattern serialnoPattern = Pattern.compile(SERIAL_NUMBER_REGEX);
	
	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		// Each of the three replies is tested against all three patterns, so a field is set by
		// whichever reply contains it and is left untouched when none does. A non-2xx status makes
		// getInputStream throw IOException, which propagates and skips the remaining requests.
		String username = credential.getUsername();
		String password = String.valueOf(credential.getProtectedPassword().getPassword());
		String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		List<String> urls = new ArrayList<>();
		urls.add("http://"+ip+"/cgi-bin/admin/getparam.cgi?system_info_modelname");
		urls.add("http://"+ip+"/cgi-bin/admin/getparam.cgi?system_info_serialnumber");
		urls.add("http://"+ip+"/cgi-bin/admin/getparam.cgi?system_info_firmwareversion");
		for (String urlString: urls){
			log.debug(urlString);
			URL url = new URL(urlString);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			byte[] message = ((username+":"+ password).getBytes(Charsets.UTF_8));
			String encoded = DatatypeConverter.printBase64Binary(message);
			con.setRequestProperty("Authorization", "Basic "+encoded);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			String output;
			StringBuffer response = new StringBuffer();

			// Lines are appended without separators, so the patterns see the reply as a single
			// line.
			while ((output = in.readLine()) != null) {
				response.append(output);
			}
			in.close();
			Matcher modelMatcher = modelPattern.matcher(response);
			Matcher firmwareMatcher = firmwarePattern.matcher(response);
			Matcher serialnoMatcher = serialnoPattern.matcher(response);
			if(modelMatcher.find()) {
				String model = modelMatcher.group(1);
				log.debug("Vivotek model value "+model);
				camera.setCameraModel(model);
			}
			if(firmwareMatcher.find()) {
				String fwVersion = firmwareMatcher.group(1);
				log.debug("Vivotek Firmware Version "+fwVersion);
				camera.setCameraFirmwareVersion(fwVersion);
			}
			if(serialnoMatcher.find()){
				String serialNo = serialnoMatcher.group(1);
				camera.setSerialNumber(serialNo);
			}
		}

	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException,IllegalArgumentException {
		// The firmware is sent as the multipart part named data. Authentication is preemptive, so
		// no challenge round trip is needed. The content-type header is copied from the built
		// entity so that its boundary matches the body, and the client and response are closed by
		// try-with-resources.
		String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try(CloseableHttpClient httpClient = HttpClients.createDefault()){
			HttpPost httppost = new HttpPost("http://"+ip+"/cgi-bin/admin/upgrade.cgi");
			File fileToUse = new File(filePath);
			final FileBody data = new FileBody(fileToUse);
			HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("data", data).build();
			try{
				Header header = new BasicScheme(StandardCharsets.UTF_8).authenticate(new UsernamePasswordCredentials(camera.getUsername(), camera.getPassword()), httppost, null);
				httppost.addHeader(header);
				httppost.addHeader(reqEntity.getContentType());
				httppost.setEntity(reqEntity);

				try{
					try (CloseableHttpResponse response = httpClient.execute(httppost)) {
						log.debug("executing request " + httppost.getRequestLine());
						log.debug(response.getStatusLine());
						HttpEntity resEntity = response.getEntity();
						String content = EntityUtils.toString(resEntity);
						// The checks run in this order: Reboot means success; Wrong or Unpack fail
						// raise InvalidParameterException; Invalid raises
						// IllegalArgumentException; anything else raises UnknownError. A reply
						// containing both Reboot and Invalid therefore counts as success.
						if (content.contains("Reboot")) {
							log.info("Upgrade Successful!! Wait for the camera to restart...");
						}
						else if (content.contains("Wrong") || content.contains("Unpack fail")) {
							throw new InvalidParameterException("Invalid firmware file.");
						}
						else if (content.contains("Invalid")){
							throw new IllegalArgumentException("Invalid firmware version.");
						}
						else {
							throw new UnknownError();
						}
					}
				} catch (NoHttpResponseException e){
					//no response from the camera
					log.debug("No http response from camera!");
				}
			} catch (AuthenticationException e) {
				// Errors from building the Basic header are logged and swallowed, so the caller
				// sees a normal return.
				log.error("Authentication Exception in upgrading Vivotek Camera", e);
			}
		}
	}

	public boolean changePassword(Camera camera, Credential credential, String credentialNew) throws IOException {
		throw new UnsupportedOperationException("feature not supported");
	}

}
