/*
 * Works out the agent's deployed version and tidies up Tomcat's parallel deployments.
 * readRAVersionNumber reads the number from the running code's location. undeployAllOldVersions
 * then lists deployments through the manager's text interface, using credentials that
 * findManagerUser reads from tomcat-users.xml, and sends an undeploy for each lower number.
 * verifyDownloadedWar and getVersionNumberFromUrlorFilename check a downloaded war and name its
 * version. Only undeployAllOldVersions and managerUri need the injected webUtils and
 * configService.
 */
package com.elnoto.libraries.utils;

import com.cysalio.tools.SelfTest;
import com.elnoto.config.RAConfigService;
import com.elnoto.security.SecureContext;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Versions and redeployment of the agent in Tomcat. The agent is deployed as ROOT##&lt;version&gt;
 * (Tomcat parallel deployment), so its version is the number after "##" in its webapp folder or
 * war file name. The Tomcat manager is reached with a manager-script user of tomcat-users.xml.
 */
@ApplicationScoped
public class SharedUpdateUtils {
	private static Logger log = Logger.getLogger(SharedUpdateUtils.class.getName());

	/**
	 * Captures only the digits right after "##", so "ROOT##42.war" and "ROOT##42" both give 42 and
	 * any trailing text is ignored.
	 */
	private static final Pattern VERSION = Pattern.compile("##(\\d+)");
	/**
	 * Only a user holding this role is picked, and its credentials are sent to the manager's text
	 * interface.
	 */
	private static final String MANAGER_ROLE = "manager-script";

	/**
	 * The Local qualifier selects the WebUtils built for this machine's Tomcat.
	 */
	@Inject @SecureContext.Local private WebUtils webUtils;
	@Inject private RAConfigService configService;

	/**
	 * @return the running agent's version, taken from its webapp folder (ROOT##42 gives 42); 0
	 *         when it is deployed without a version
	 */
	public static int readRAVersionNumber() {
		try {
			// The code source is this class's classes folder or jar inside the webapp, so the path
			// holds the webapp folder name, as in .../ROOT##42/WEB-INF/classes. find() takes the
			// first "##digits" anywhere in the path.
			String path = Paths.get(SharedUpdateUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			Matcher m = VERSION.matcher(path);
			if (m.find()) {
				// A number too large for int throws NumberFormatException, which the
				// RuntimeException catch turns into a logged error and 0.
				return Integer.parseInt(m.group(1));
			}
		} catch (URISyntaxException | RuntimeException e) {
			log.error("Could not read the agent's location", e);
		}
		log.debug("The agent is deployed without a version number");
		// 0 is below every listed version, so with no version undeployAllOldVersions undeploys
		// nothing.
		return 0;
	}

	/**
	 * Takes the version out of a war's URL or file name, e.g. ".../ROOT##42.war" gives "42". Text
	 * without "##" is returned as it is, without folders or ".war", so a plain "42" stays "42".
	 */
	public static String getVersionNumberFromUrlorFilename(String location) {
		// Cuts at the last forward or back slash, so URLs and Windows paths both work; with
		// neither, lastIndexOf gives -1 and the whole text is kept. "C:\dl\ROOT##42.war" becomes
		// "ROOT##42.war", then "ROOT##42", then "42".
		String name = location.substring(Math.max(location.lastIndexOf('/'), location.lastIndexOf('\\')) + 1);
		if (name.endsWith(".war")) {
			name = name.substring(0, name.length() - 4);
		}
		Matcher m = VERSION.matcher(name);
		return m.find() ? m.group(1) : name;
	}

	/**
	 * A war passes when it is a readable zip holding WEB-INF/web.xml whose entries all read to the
	 * end; entries of a signed war must also match their signatures.
	 */
	public static boolean verifyDownloadedWar(File war) {
		// The true argument turns on jar verification. Reading each entry to its end is what makes
		// JarFile compare a signed entry with its digest, and it throws SecurityException on a
		// mismatch. That exception, a corrupt entry or a file that is not a zip all reach the
		// outer catch and give false.
		try (JarFile jar = new JarFile(war, true)) {
			boolean hasWebXml = false;
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				hasWebXml |= entry.getName().equals("WEB-INF/web.xml");
				try (InputStream in = jar.getInputStream(entry)) {
					IOUtils.copy(in, NullOutputStream.INSTANCE);
				}
			}
			if (!hasWebXml) {
				log.error(war + " has no WEB-INF/web.xml");
			}
			return hasWebXml;
		} catch (Exception e) {
			log.error(war + " is not a valid war", e);
			return false;
		}
	}

	/**
	 * @return the name of the first manager-script user in Tomcat's conf/tomcat-users.xml, or null
	 */
	public static String readTomcatUsername() {
		// Parses the users file anew on each call; an absent username attribute gives "" under
		// DOM's getAttribute, not null.
		Element user = findManagerUser();
		return user == null ? null : user.getAttribute("username");
	}

	/**
	 * @return the password of that user, or null
	 */
	public static String readTomcatPassword() {
		// Parses the file separately from readTomcatUsername, and a missing password attribute
		// gives "".
		Element user = findManagerUser();
		return user == null ? null : user.getAttribute("password");
	}

	/**
	 * Checks that this installation works: Sigar loads and files can be written and read.
	 */
	public boolean selfTest() {
		// Short-circuit: file access is tested only when Sigar passes.
		return SelfTest.testSigar() && SelfTest.testFileAccess();
	}

	/**
	 * Asks the Tomcat manager for the deployed versions of the agent and undeploys those older than
	 * the running one.
	 */
	public void undeployAllOldVersions() throws URISyntaxException {
		// Read first so that only deployments numbered below the running one qualify; the running
		// version and any newer one stay deployed.
		int current = readRAVersionNumber();
		String username = readTomcatUsername();
		String password = readTomcatPassword();
		// Lines of the list look like "/:running:0:ROOT##42".
		String list = webUtils.authGetToUrl2(managerUri("/manager/text/list", null), username, password);
		// Multiline mode anchors each line. Only entries on the "/" path with a numeric ROOT
		// version match, so an unversioned ROOT or another context is ignored.
		// "/:stopped:0:ROOT##40" gives 40, which is undeployed when the current version is 42.
		Matcher m = Pattern.compile("(?m)^/:[^:]*:\\d+:ROOT##(\\d+)\\s*$").matcher(list);
		while (m.find()) {
			int version = Integer.parseInt(m.group(1));
			if (version < current) {
				log.info("Undeploying old version " + version);
				// The reply, or "" when the request failed, is only logged, and the loop goes on
				// either way.
				log.debug(webUtils.authGetToUrl2(managerUri("/manager/text/undeploy", "path=/&version=" + version), username, password));
			}
		}
	}

	private String managerUri(String path, String query) throws URISyntaxException {
		// Scheme, host and port all come from configService on each call.
		URIBuilder builder = new URIBuilder()
				.setScheme(configService.getScheme())
				.setHost(configService.getLocalHostName())
				.setPort(configService.getPort())
				.setPath(path);
		// A null query leaves the URI without one, as the list request needs.
		if (query != null) {
			builder.setCustomQuery(query);
		}
		return builder.build().toString();
	}

	private static Element findManagerUser() {
		// catalina.base is set by Tomcat. Without it, the file is looked for as
		// ./conf/tomcat-users.xml under the working directory.
		File usersFile = new File(System.getProperty("catalina.base", "."), "conf" + File.separator + "tomcat-users.xml");
		try {
			NodeList users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(usersFile)
					.getElementsByTagName("user");
			for (int i = 0; i < users.getLength(); i++) {
				Element user = (Element) users.item(i);
				// roles is a comma-separated list and each entry is trimmed, so "admin-gui,
				// manager-script" matches. A user without roles gives "" and no match. The first
				// matching user in document order wins.
				for (String role : user.getAttribute("roles").split(",")) {
					if (role.trim().equals(MANAGER_ROLE)) {
						return user;
					}
				}
			}
			log.warn("No " + MANAGER_ROLE + " user in " + usersFile);
		} catch (Exception e) {
			// Parse failures, a missing file included, are logged and give null, so callers
			// receive null credentials rather than an exception.
			log.error("Could not read " + usersFile, e);
		}
		return null;
	}
}
