/*
 * Updates the running RA through the Tomcat manager text interface. downloadFile saves a WAR into
 * the working directory. updateRA then verifies that WAR and deploys it at the root context as a
 * new parallel version if it is newer. Next it confirms the version is listed as running, waits,
 * and runs a self-test. On success it restarts the RA; on failure it undeploys the new version.
 * Every manager request uses the stored Tomcat credentials and a URI built from the configured
 * scheme, host and port.
 */
package com.cysalio.updatetools;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.security.SecureContext;
import com.elnoto.viakoolibraries.utils.RestartService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class UpdateTools {
	private static Logger log = Logger.getLogger(UpdateTools.class.getName());
	@Inject private RestartService restartService;
	@Inject @SecureContext.Local private WebUtils webUtils;
	@Inject private SharedUpdateUtils sharedUpdateUtils;
	@Inject private RAConfigService configService;

	public Boolean updateRA(final String fileLocation) {
		final int previousVersion = SharedUpdateUtils.readRAVersionNumber();
		final String fileVersion = SharedUpdateUtils.getVersionNumberFromUrlorFilename(fileLocation);
		final int newVersion = Integer.parseInt(SharedUpdateUtils.getVersionNumberFromUrlorFilename(fileVersion));
		final int currentVersion = SharedUpdateUtils.readRAVersionNumber();

		// Verify the downloaded war before deploying it
		final File raWarFile = new File(fileLocation);
		// Verification runs before any version comparison, so a WAR that fails it is deleted and
		// false is returned without contacting Tomcat.
		if (!SharedUpdateUtils.verifyDownloadedWar(raWarFile)) {
			FileUtils.deleteQuietly(raWarFile);
			return false;
		}
		// An equal or older version counts as success; nothing is deployed and the file is left on
		// disk.
		if (currentVersion >= newVersion) {
			return true; // Noop
		} else {
			String updateUri = null;
			try {
				// The query is appended as raw text, and spaces in the final string become %20, so
				// a fileLocation of /opt/a b.war is sent as war=file:/opt/a%20b.war.
				updateUri = new URIBuilder()
			        .setScheme(configService.getScheme())
			        .setHost(configService.getLocalHostName())
			        .setPort(configService.getPort())
			        .setPath("/manager/text/deploy")
			        .setCustomQuery("path=/&war=file:" + fileLocation + "&version=" + fileVersion)
			        .build().toString().replace(" ", "%20");
			} catch (URISyntaxException e) {
				log.error("Error bulding URI", e);
			}

			final String username = SharedUpdateUtils.readTomcatUsername();
			final String password = SharedUpdateUtils.readTomcatPassword();
			final String resp = webUtils.authGetToUrl2(updateUri, username, password);

			// The WAR is deleted after the deploy request whatever Tomcat answered.
			FileSystemUtils.DeleteFile(fileLocation);

			// Tomcat names a versioned root deployment /##version, so fileVersion 42 expects "OK -
			// Deployed application at context path /##42".
			final String respVal = "OK - Deployed application at context path /##"+fileVersion;
			if (resp.contains(respVal)) {

				String checkUri = null;
				try {
					checkUri = new URIBuilder()
				        .setScheme(configService.getScheme())
				        .setHost(configService.getLocalHostName())
				        .setPort(configService.getPort())
				        .setPath("/manager/text/list")
				        .build().toString();
				} catch (URISyntaxException e) {
					log.error("Error bulding URI", e);
				}
				final String listOfWars = webUtils.authGetToUrl2(checkUri, username, password);
				//Sample Response:
				//	OK - Listed applications for virtual host localhost$
				//	/host-manager:running:0:host-manager$
				//	/examples:running:0:examples$
				//	/:running:0:Root$

				if (listOfWars.matches("(?s).*/:running:(\\d+):ROOT##" + fileVersion + ".*")) {
					log.debug("version: "+ fileVersion + " was just deployed");

					// Give the new RA 60 seconds to start up.
					try {
						// Blocks the calling thread for the full minute; an interrupt only ends
						// the wait early.
						Thread.sleep(60000);
					} catch (final Exception e) {
					}

					// On success the previous version's WAR file, ROOT##<previous>.war relative to
					// the working directory, is deleted before the restart is requested.
					if (sharedUpdateUtils.selfTest()) {
						URI undeployUri = null;
						try {
							undeployUri = new URIBuilder()
							        .setScheme(configService.getScheme())
							        .setHost(configService.getLocalHostName())
							        .setPort(configService.getPort())
							        .setPath("/manager/text/undeploy")
							        .setCustomQuery("path=/&version=" + previousVersion)
							        .build();
						} catch (URISyntaxException e) {
							log.error("Error bulding URI", e);
						}
						FileSystemUtils.DeleteFile("ROOT##"+previousVersion+".war");

						log.debug("Test Succeeded - Undeployed Previous and updated " + previousVersion);
						restartService.restartRANow();
						return true;
					} else {
						String undeployUri = null;
						try {
							undeployUri = new URIBuilder()
							        .setScheme(configService.getScheme())
							        .setHost(configService.getLocalHostName())
							        .setPort(configService.getPort())
							        .setPath("/manager/text/undeploy")
							        .setCustomQuery("path=/&version=" + fileVersion)
							        .build().toString();
						} catch (URISyntaxException e) {
							log.error("Error bulding URI", e);
						}
						// A failed self-test removes the new version from Tomcat and deletes its
						// WAR, then falls through to false.
						webUtils.authGetToUrl2(undeployUri, username, password);
						FileSystemUtils.DeleteFile("ROOT##"+fileVersion+".war");

						log.debug("Test Failed - Undeployed " + fileVersion);
					}
				}
			}
		}
		// Reached when the deploy response does not match, the new version is not listed as
		// running, or the self-test fails.
		return false;
	}

	public String downloadFile(final String url) {

		final String[]splitURL = url.split("/");
		final String filename = new File(splitURL[splitURL.length - 1].trim()).getName();

		 log.debug("Working Directory = " +
		              System.getProperty("user.dir"));

		 final String loc = System.getProperty("user.dir")+File.separator+filename;

		// The target is checked after canonicalisation, and null is returned without downloading
		// when it resolves outside the working directory.
		if (!isInsideDirectory(new File(System.getProperty("user.dir")), new File(loc))) {
			log.error("Download target is outside the working directory: " + filename);
			return null;
		}

		try {
			final URL website = new URL(url);
			try (final ReadableByteChannel rbc = Channels.newChannel(website.openStream());
					final FileOutputStream fos = new FileOutputStream(loc)) {
				// Copies until the end of the stream.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			}
		}
		catch(final Exception e) {
			// After a logged error the path is still returned, and the file there may be partial
			// or absent.
			log.error("Error downloading " + url, e);
		}
		return loc;
	}

	/**
	 * Canonical paths resolve .. and symbolic links. The trailing separator stops /opt/app from
	 * accepting /opt/app2/x, and an IOException counts as outside.
	 */
	private static boolean isInsideDirectory(final File dir, final File file) {
		try {
			final String dirPath = dir.getCanonicalPath();
			final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (final IOException e) {
			return false;
		}
	}
}
