/*
 * Talks to a Bosch camera over HTTP with Basic authentication. addDetails reads the model and
 * software version through rcp.xml read commands and stores them on the Camera, and
 * upgradeFirmware posts a firmware file to upload.htm as a multipart form. The raw software
 * version string from the camera is reshaped by parseSoftwareVersion before it is stored.
 * changePassword is not supported and always throws.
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
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class BoschCameraService implements CameraDetailService,FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(BoschCameraService.class.getName());

	/**
	 * Command codes sent as the command parameter of rcp.xml. addDetails also uses them to tell
	 * which reply it is parsing, by checking which code the URL contains.
	 */
	private static final String SOFTWARE_VERSION_COMMAND = "0x002f";
	private static final String MODEL_COMMAND = "0x097c";
	private static final String MAC_COMMAND = "0x00bc";
	/**
	 * Lazily captures the text between the first <str> and </str> pair; addDetails applies it once
	 * per reply.
	 */
	private static final String DATA_REGEX = "<str>(.*?)</str>";
	private static final Pattern dataPattern = Pattern.compile(DATA_REGEX);
	
	/**
	 * Sends two GETs, model first and software version second, each with a hand-built Basic
	 * Authorization header made from username:password in UTF-8, Base64-encoded. HttpURLConnection
	 * throws from getInputStream on an error status, so a rejected request ends the method with an
	 * IOException and later URLs are not queried. A reply without a <str> element leaves the
	 * camera unchanged.
	 */
	@Override
	public void addDetails(final Camera camera, final Credential credential) throws IOException {
		final String username = credential.getUsername();
        final String password = String.valueOf(credential.getProtectedPassword().getPassword());
        final String ip = InetAddressUtils.toUriString(camera.getIpAddr());
        final List<String> urls = new ArrayList<String>();
        urls.add("http://" + ip + "/rcp.xml?command=" + MODEL_COMMAND + "&type=P_STRING&direction=READ");
        urls.add("http://" + ip + "/rcp.xml?command=" + SOFTWARE_VERSION_COMMAND + "&type=P_STRING&direction=READ");

        for (final String urlString : urls) {
        	log.debug(urlString);
        	final URL url = new URL(urlString);
    		final HttpURLConnection con = (HttpURLConnection) url.openConnection();
    		con.setRequestMethod("GET");
    		final byte[] message = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
    		final String encoded = DatatypeConverter.printBase64Binary(message);
    		con.setRequestProperty("Authorization", "Basic " + encoded);
    		final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    		String output;
    		StringBuffer response = new StringBuffer();
    		// Lines are concatenated without separators, so the pattern sees the whole reply as
    		// one line.
    		while ((output = in.readLine()) != null) {
    			response.append(output);
    		}
    		in.close();
    		final Matcher productMatcher = dataPattern.matcher(response);
    		if(productMatcher.find()) {
    			// The URL, not the reply, decides which field the single match fills.
    			if(urlString.contains(SOFTWARE_VERSION_COMMAND)) {
    				log.debug("software version: "+productMatcher.group(1));
    				final String firmwareVersion = parseSoftwareVersion(productMatcher.group(1));
    				log.debug("firmware version: "+firmwareVersion);
    				camera.setCameraFirmwareVersion(firmwareVersion);
    			}
    			if(urlString.contains(MODEL_COMMAND)) {
    				log.debug("model: "+productMatcher.group(1));
    				camera.setCameraModel(productMatcher.group(1));
    			}
    		}
        }
        
	}
	
	/**
	 * Authenticates preemptively: the Basic header is computed locally and attached before the
	 * only request, so no challenge round trip is needed. The form carries the file under bin and
	 * the fixed text net.bin under comment. Every failure, including a status of 400 or more, is
	 * caught below and rethrown as one IOException with the original as its cause.
	 */
	@Override
    public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException {
		final String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPost httppost = new HttpPost("http://"+ip+"/upload.htm");
	        File file = new File(filePath);
	        FileBody bin = new FileBody(file);
	        StringBody comment = new StringBody("net.bin", ContentType.TEXT_PLAIN);
	        HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("bin", bin).addPart("comment", comment).build();
	        try {
	        	Header header = new BasicScheme(StandardCharsets.UTF_8).authenticate(new UsernamePasswordCredentials(
	        			camera.getUsername(), camera.getPassword()), httppost, null);
	        	httppost.addHeader(header);
	        	httppost.setEntity(reqEntity);
	            try (CloseableHttpResponse response = httpClient.execute(httppost)) {
	                log.debug("executing request " + httppost.getRequestLine());
	                log.debug("----------------------------------------");
	                log.debug(response.getStatusLine());
	                if (response.getStatusLine().getStatusCode() >= 400) {
	                    throw new IOException("Firmware upload rejected by camera: " + response.getStatusLine());
	                }
	                try {
	                    HttpEntity resEntity = response.getEntity();
	                    if (resEntity != null) {
	                        log.debug("Response content length: " + resEntity.getContentLength());
	                    }
	                    EntityUtils.consume(resEntity);
	                } catch (SocketException socketException) {
	                    // the camera drops the connection when it restarts after a successful upgrade
	                    log.info("Upgrade Successful!! Wait for the camera to restart....");
	                }
	            }
	        } catch (Exception exception) {
	            log.error("Exception in upgrading Bosch Camera ", exception);
	            throw new IOException("Failed to upgrade firmware of Bosch Camera", exception);
	        }
		}
    }

	/**
	 * Splits an eight-digit run into lower (2 digits), oem (1), upper (1), major (2) and minor
	 * (2), then rebuilds it as major.minor.upperlower, dropping oem. For 12345678 this gives lower
	 * 12, oem 3, upper 4, major 56 and minor 78, so the result is 56.78.412. When the text holds
	 * several runs the loop keeps the last match, and it returns null when there is none.
	 */
	private String parseSoftwareVersion(final String softwareVersion) {
    	String firmwareVersion =  null;
    	final String pattern = "(?<lower>\\d{2})(?<oem>\\d{1})(?<upper>\\d{1})(?<major>\\d{2})(?<minor>\\d{2})";
  	    final Pattern p = Pattern.compile(pattern);
  	    final Matcher m = p.matcher(softwareVersion);
  	    while (m.find()) {
  	    	firmwareVersion = m.group("major")+"."+m.group("minor")+"."+m.group("upper")+m.group("lower");
  	    } 
  	    return firmwareVersion;
    }
	
	/**
	 * Runs one upgrade against a fixed target and file path for manual use.
	 */
	public static void main(String[] args) throws Exception {
		final BoschCameraService boschCameraService = new BoschCameraService();
		final FirmwareUpgradeDto.CameraTarget cameraTarget = new FirmwareUpgradeDto.CameraTarget();
		cameraTarget.setIpAddress(InetAddressUtils.forString("172.30.1.187"));
		cameraTarget.setUsername("");
		cameraTarget.setPassword("");
		String file = "C:\\Users\\admin\\Downloads\\CPP7_FW_6.44.0020_Software_CPP7_H.264_FW_6.44.0020_all_23140393739\\CPP7_H.264_6.44.0020.fw";
		boschCameraService.upgradeFirmware(cameraTarget, file);
	}

	/**
	 * Always throws UnsupportedOperationException, so callers never get a boolean from this
	 * service.
	 */
	public boolean changePassword(Camera camera, Credential credential, String credentialNew) throws IOException {
		throw new UnsupportedOperationException("feature not supported");

	}

}
