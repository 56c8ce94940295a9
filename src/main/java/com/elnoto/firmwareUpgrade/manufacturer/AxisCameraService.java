/*
 * Reads device properties from IP cameras, uploads firmware to them and changes an account
 * password, all over plain HTTP with digest authentication. Each operation first sends its request
 * through a throwaway client to get a 401 reply, then passes that reply to authorize to pull out
 * the WWW-Authenticate challenge. It builds a digest Authorization header from the challenge and
 * the caller's credentials, and sends the same request object again through a second client.
 * addDetails parses the key=value text bodies with the static precompiled patterns and writes any
 * matches onto the given Camera. Beyond the static logger and patterns, no state is kept between
 * calls.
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
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AxisCameraService implements CameraDetailService,FirmwareUpgradeService {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(AxisCameraService.class.getName());

	/**
	 * Each pattern captures everything after "Key=" and any spaces, up to the end of that line,
	 * because '.' does not match line breaks. For example,
	 * "root.Properties.Firmware.Version=9.80.1" gives "9.80.1". Matching is not anchored, so any
	 * key whose name ends with the text before '=' also matches.
	 */
	private static final String SERIAL_NUMBER_REGEX = "SerialNumber=\\s*(.*)";
	private static final String MAC_REGEX = "MACAddress=\\s*(.*)";
	private static final String PRODUCT_REGEX = "ProdFullName=\\s*(.*)";
	private static final String FIRMWARE_REGEX = "Version=\\s*(.*)";
	private static final String BUILD_TIME_REGEX = "BuildDate=\\s*(.*)";
	private static final String SHORTNAME_REGEX = "ProdShortName=\\s*(.*)";
	/**
	 * Compiled once when the class loads. A fresh Matcher is made for each response body, so these
	 * shared Pattern objects are only read.
	 */
	private static final Pattern productPattern = Pattern.compile(PRODUCT_REGEX);
	private static final Pattern serialNoPattern = Pattern.compile(SERIAL_NUMBER_REGEX);
	private static final Pattern macAddressPattern = Pattern.compile(MAC_REGEX);
	private static final Pattern firmwarePattern = Pattern.compile(FIRMWARE_REGEX);
	private static final Pattern buildTimePattern = Pattern.compile(BUILD_TIME_REGEX);
	private static final Pattern shortnamePattern = Pattern.compile(SHORTNAME_REGEX);

	/**
	 * Fetches four parameter groups one after another and fills the Camera with whatever fields
	 * the responses contain. Fields found in no response are left unchanged. Authentication and
	 * challenge errors are logged and swallowed, so the method can return normally with a partly
	 * filled camera. Other IOExceptions propagate after the shared client is shut down.
	 */
	@Override
	public void addDetails(final Camera camera, final Credential credential) throws IOException {
        final String username = credential.getUsername();
        final String password = String.valueOf(credential.getProtectedPassword().getPassword());
        final String ip = InetAddressUtils.toUriString(camera.getIpAddr());
        /* Client used for the authenticated requests */
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        // Groups are handled in this order, and all six patterns are tried on every body. If a
        // later group's body also matches a pattern, for example another line ending in
        // "Version=", it overwrites the value an earlier group set.
        final List<HttpGet> urls = new ArrayList<>();
        urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Properties.Firmware"));
        urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Network.eth0"));
        urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Properties.System"));
        urls.add(new HttpGet("http://" + ip + "/axis-cgi/view/param.cgi?action=list&group=Brand"));
        DefaultHttpClient httpAuthorizeClient;
        try {
            for (final HttpGet httpget : urls) {
                log.info("Requesting url: " + httpget);
                // A new client is made for each URL just to send the unauthenticated request. It
                // is shut down at the end of the same iteration.
                httpAuthorizeClient = new DefaultHttpClient();
                final HttpResponse response = httpAuthorizeClient.execute(httpget);
                final Header authHeader = authorize(response);
                // If the camera answers without a 401 challenge, no header is added and the second
                // request goes out unauthenticated.
                if (authHeader != null) {
                    final DigestScheme digestScheme = new DigestScheme();
                    digestScheme.processChallenge(authHeader);
                    final org.apache.http.auth.UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
                    // The digest response is computed for this request's method and URI, so the
                    // header is attached to the same HttpGet that is sent next.
                    httpget.addHeader(digestScheme.authenticate(creds, httpget));
                }
                final ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws HttpResponseException, an IOException, for status
                // 300 or above. That exception is not caught here, so it ends the loop and leaves
                // the method.
                final String responseBody = httpClient.execute(httpget, responseHandler);
                final Matcher productMatcher = productPattern.matcher(responseBody);
                final Matcher shortnameMatcher = shortnamePattern.matcher(responseBody);
                final Matcher serialMatcher = serialNoPattern.matcher(responseBody);
                final Matcher firmwareMatcher = firmwarePattern.matcher(responseBody);
                final Matcher buildTimeMatcher = buildTimePattern.matcher(responseBody);
                final Matcher macMatcher = macAddressPattern.matcher(responseBody);
                if (productMatcher.find()) {
                    log.info("Camera Full Name: " + productMatcher.group(1));
                    camera.setModelFullNameRaw(productMatcher.group(1));
                }
                if (shortnameMatcher.find()) {
                	final String modelShortName = shortnameMatcher.group(1);
                    log.info("Model: " + modelShortName);
                    camera.setCameraModel(modelShortName);
                    camera.setModelShortNameRaw(modelShortName);
                }
                if (serialMatcher.find()) {
                    log.info("Serial Number: " + serialMatcher.group(1));
                    camera.setSerialNumber(serialMatcher.group(1));
                }
                if (firmwareMatcher.find()) {
                    log.info("Firmware Version" + firmwareMatcher.group(1));
                    camera.setCameraFirmwareVersion(firmwareMatcher.group(1));
                }
                if (buildTimeMatcher.find()) {
                    log.info("Build time: " + buildTimeMatcher.group(1));
                    camera.setBuildTime(buildTimeMatcher.group(1));
                }
                if (macMatcher.find()) {
                    log.info("MAC Address: " + macMatcher.group(1));
                    camera.setMacAddr(macMatcher.group(1));
                }
                // Only the probe client is shut down per iteration; the shared authenticated
                // client is shut down once, in the finally block.
                httpAuthorizeClient.getConnectionManager().shutdown();
            }
		} catch (AuthenticationException e) {
			log.error("Error authenticating", e);
		} catch (MalformedChallengeException e) {
            log.error("Invalid Challenge", e);
		} finally {
			/*
			 * When HttpClient instance is no longer needed, shut down the
			 * connection manager to ensure immediate deallocation of all system resources
			 */
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the first WWW-Authenticate header only when the status is 401. Any other status, or
	 * a 401 without that header, gives null.
	 */
	private Header authorize(final HttpResponse response) throws IOException, MalformedChallengeException {
		final int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			final Header authHeader = response.getFirstHeader(AUTH.WWW_AUTH);
			return authHeader;
		}
		return null;
	}

	/***
	 * upload the firmware file to the camera
	 ***/
	@Override
	public void upgradeFirmware(final FirmwareUpgradeDto.CameraTarget camera,final String file) throws IOException {
		// The file is uploaded only when the unauthenticated POST gets a 401 with a challenge. Any
		// other reply makes the method return without sending the file and without raising an
		// error.
		final String ip = InetAddressUtils.toUriString(camera.getIpAddress());
		try {
			final DefaultHttpClient httpclient = new DefaultHttpClient();
			final DefaultHttpClient httpAuthorizeClient = new DefaultHttpClient();


			final HttpPost httpPost = new HttpPost("http://" + ip + "/axis-cgi/firmwareupgrade.cgi?type=normal");
			HttpResponse response;

			/*
			 * First request without credentials to obtain the digest challenge
			 */
			response = httpAuthorizeClient.execute(httpPost);

			final Header authHeader = authorize(response);
			final DigestScheme digestScheme = new DigestScheme();

			if (authHeader != null) {
				digestScheme.processChallenge(authHeader);
				final org.apache.http.auth.UsernamePasswordCredentials creds = new UsernamePasswordCredentials(camera.getUsername(), camera.getPassword());
				// The Authorization header is added before the body is attached. The same HttpPost
				// is then sent, file included, through the second client.
				httpPost.addHeader(digestScheme.authenticate(creds, httpPost));
				final File fileToUpload = new File(file);
				final MultipartEntity entity = new MultipartEntity();
				// The file goes as a multipart part named "file", read from the given path when
				// the request body is written.
				entity.addPart("file", new FileBody(fileToUpload));
				httpPost.setEntity(entity);
				final HttpResponse res = httpclient.execute(httpPost);
				log.info("Firmware upgrade res: " + res.getStatusLine());
				// Any status of 400 or above becomes an IOException. The catch below wraps it
				// again, so callers see the generic failure message with the rejection as its
				// cause.
				if (res.getStatusLine().getStatusCode() >= 400) {
					throw new IOException("Firmware upload rejected by camera: " + res.getStatusLine());
				}
			}
		} catch (final MalformedChallengeException e) {
            // A challenge that cannot be parsed is rethrown as an IOException directly, without
            // the generic message.
            log.info("Invalid Challenge", e);
            throw new IOException(e);
		} catch (final IOException | AuthenticationException e) {
            log.error("Error", e);
            throw new IOException("Failed to upgrade firmware of Axis Camera", e);
		} catch (final Exception e) {
            log.info("Generic Exception" + e);
			log.error("Generic Exception ", e);
			throw new IOException("Failed to upgrade firmware of Axis Camera", e);
		}


	}

	/**
	 * Returns true only when the camera replies 200 and the body contains "Modified account". A
	 * bad URI, an authentication error or a malformed challenge is logged and gives false, while
	 * other IOExceptions propagate. The credential's username is both the digest login and the
	 * account whose password is updated.
	 */
	public boolean changePassword(final Camera camera, final Credential credential, final String newCredential) throws IOException {

		// Creating an Http Client Object
		final String ip = InetAddressUtils.toUriString(camera.getIpAddr());
		final String uname = credential.getUsername();
		final String pass = String.valueOf(credential.getProtectedPassword().getPassword());
		try(CloseableHttpClient httpclient = HttpClients.createDefault()){
			// Building the URI for the axis password update endpoint
			final URI uri = new URIBuilder().setScheme("http").setHost(ip).setPath("/axis-cgi/admin/pwdgrp.cgi").setParameter("action", "update").setParameter("user", uname).setParameter("pwd", newCredential).build();
			// Only the scheme, host and path are logged. The query carries the user name and the
			// new password.
			log.info("URI is " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());
			final HttpGet httpget = new HttpGet(uri);

			// Authorization
			final CloseableHttpClient httpAuthorizeClient = HttpClients.createDefault();
			final HttpResponse response = httpAuthorizeClient.execute(httpget);
			final Header authHeader = authorize(response);

			final DigestScheme digestScheme = new DigestScheme();
			digestScheme.processChallenge(authHeader);

			// Creating the credentials {Username:password} to be matched
			final org.apache.http.auth.UsernamePasswordCredentials creds = new UsernamePasswordCredentials(uname,pass);

			// Authenticating the credentials
			httpget.addHeader(digestScheme.authenticate(creds, httpget,null));

			// Executing the httpget to change the password [200 will be returned in case of success]
			final CloseableHttpResponse resp = httpclient.execute(httpget);
			final HttpEntity resEntity = resp.getEntity();
			log.info(resEntity);
			final String result = EntityUtils.toString(resEntity);
			final int responseCode = resp.getStatusLine().getStatusCode();
			// Both checks are needed, because a 200 reply alone does not show that the account was
			// changed.
			if(responseCode == 200 && result.contains("Modified account")){
				log.info("Changing password Successful");
				return true;
			} else {
				log.error("Something went wrong!!");
				return false;
			}
		} catch (URISyntaxException | AuthenticationException | MalformedChallengeException exception) {
			// These errors are logged and reported as false instead of being rethrown.
			log.error(exception);
			return false;
		}

	}

}
