/*
 * Static-only settings lookups that read the system properties afresh on each call, so a property
 * set at runtime takes effect on the next call. Most getters go through get, which trims the value
 * and treats blank as absent. The host name, address, serial and WAR path getters check their
 * property directly, then fall back to a lookup that may touch the network or the file system.
 * Several folders build on each other: agent bin sits under the work folder, and the resource path
 * and webapps folder derive from the expanded WAR path.
 */
package com.elnoto.libraries.config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.naming.NameNotFoundException;

/**
 * Basic settings of the agent: its folders, the host's name, address and serial, and its mode.
 *
 * <p>Every value is read from one place, the Java system properties named "elnoto." plus the
 * setting name (for example {@code -Delnoto.workDir=/var/lib/elnoto/}). A setting that is not
 * given falls back to a default that works on a Linux host.</p>
 */
public class BasicConfig {

	/** Prefix of the system properties read here. */
	public static final String PROPERTY_PREFIX = "elnoto.";

	/**
	 * No instances are made; every member is static.
	 */
	private BasicConfig() {
	}

	/**
	 * @return the value of the system property "elnoto." + name, or the default when it is absent
	 *         or blank
	 */
	private static String get(String name, String defaultValue) {
		String value = System.getProperty(PROPERTY_PREFIX + name);
		// Example: " /opt/x " is returned as "/opt/x", and "   " gives the default.
		return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
	}

	/**
	 * @return the agent's working folder (its database and data files), always ending with a
	 *         separator; "elnoto.workDir", by default the folder "elnoto" in the user's home
	 */
	public static String getWorkDir() {
		String dir = get("workDir", System.getProperty("user.home") + File.separator + "elnoto");
		// The separator is appended only when missing, so "/data" and "/data/" both become
		// "/data/" on Linux. getAgentBin relies on this when it appends "bin".
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/**
	 * @return the folder of the expanded web application; "elnoto.warPath", by default found from
	 *         where this class was loaded (WEB-INF/classes or WEB-INF/lib)
	 */
	public static String getLocalExpandedWarPath() {
		String path = System.getProperty(PROPERTY_PREFIX + "warPath");
		if (path != null && !path.trim().isEmpty()) {
			return path.trim();
		}
		try {
			// The code source location is this class's folder or jar. Going through toURI turns
			// escapes such as %20 back into the real path characters.
			File location = new File(BasicConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// WEB-INF/classes is a folder, WEB-INF/lib/x.jar a file
			File webInf = location.isDirectory() ? location.getParentFile() : location.getParentFile().getParentFile();
			// The WAR folder is WEB-INF's parent, .../app in that example.
			return webInf.getParentFile().getAbsolutePath();
		} catch (Exception e) {
			return new File(".").getAbsolutePath();
		}
	}

	/**
	 * @return the base folder of this web application, where WEB-INF lies (the expanded WAR)
	 */
	public static String getWebappsBaseLocation() {
		// Gives the same value as getLocalExpandedWarPath and has no property of its own.
		return getLocalExpandedWarPath();
	}

	/**
	 * @return the container's webapps folder, the one holding this application's folder
	 */
	public static String webappLocalDirName() {
		// Example: a WAR folder /srv/webapps/app gives /srv/webapps. Making the path absolute
		// first means even a relative result has a parent.
		return new File(getLocalExpandedWarPath()).getAbsoluteFile().getParent();
	}

	/**
	 * @return the folder of the helper executables and libraries shipped with the agent, without
	 *         a trailing separator; "elnoto.resourcePath", by default WEB-INF/classes
	 */
	public static String getResourcePath() {
		// The default is built from the WAR path and, unlike the work folder, gets no separator at
		// the end.
		return get("resourcePath", getLocalExpandedWarPath() + File.separator + "WEB-INF" + File.separator + "classes");
	}

	/**
	 * @return the folder holding the installed elnoto-runner helper; "elnoto.agentBin", by default
	 *         the folder "bin" in the work folder
	 */
	public static String getAgentBin() {
		// getWorkDir always ends with a separator, so by default this is the bin folder inside the
		// work folder.
		return get("agentBin", getWorkDir() + "bin");
	}

	/**
	 * @return the folder for temporary files; "elnoto.tempDir", by default java.io.tmpdir
	 */
	public static String tempDirName() {
		// No separator is added here, so the result ends with one only if the JVM's own setting
		// does.
		return get("tempDir", System.getProperty("java.io.tmpdir"));
	}

	/**
	 * @return the name this agent reports for its host; "elnoto.hostName", by default the system
	 *         host name ("localhost" when that cannot be had)
	 */
	public static String getHostName() {
		// The property is read directly rather than through get, because get takes its default
		// eagerly and would run the system lookup even when the property is set.
		String name = System.getProperty(PROPERTY_PREFIX + "hostName");
		if (name != null && !name.trim().isEmpty()) {
			return name.trim();
		}
		try {
			// Only a failed lookup gives "localhost"; otherwise this returns whatever name the
			// operating system reports.
			return getSystemHostName();
		} catch (NameNotFoundException e) {
			return "localhost";
		}
	}

	/**
	 * @return the host name the operating system gives for this machine
	 * @throws NameNotFoundException when the local host name cannot be resolved
	 */
	public static String getSystemHostName() throws NameNotFoundException {
		try {
			// getLocalHost resolves the machine's own name and may go through a name service, so
			// it can be slow.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new NameNotFoundException("Local host name unknown: " + e.getMessage());
		}
	}

	/**
	 * @return the address of this host; "elnoto.hostAddress", by default the local host's address
	 * @throws UnknownHostException when the address cannot be resolved
	 */
	public static InetAddress getHostInetAddress() throws UnknownHostException {
		String address = System.getProperty(PROPERTY_PREFIX + "hostAddress");
		if (address != null && !address.trim().isEmpty()) {
			// getByName accepts an address literal or a host name, and a host name is resolved
			// here, which may throw UnknownHostException.
			return InetAddress.getByName(address.trim());
		}
		return InetAddress.getLocalHost();
	}

	/**
	 * @return the serial number identifying this host; "elnoto.hostSerial", by default the
	 *         machine id of a Linux host (/etc/machine-id), else the host name
	 */
	public static String getHostV2SerialNumber() {
		String serial = System.getProperty(PROPERTY_PREFIX + "hostSerial");
		if (serial != null && !serial.trim().isEmpty()) {
			return serial.trim();
		}
		try {
			// Read as ASCII and trimmed, which drops the file's trailing newline.
			String machineId = new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim();
			// An empty file is treated like a missing one.
			if (!machineId.isEmpty()) {
				return machineId;
			}
		} catch (IOException | SecurityException e) {
			// not a Linux host, or unreadable: fall back to the host name
		}
		// The last fallback goes through getHostName, so the hostName property, when set, also
		// serves as the serial.
		return getHostName();
	}

	/**
	 * @return whether this agent is a recording agent; "elnoto.isRA", true by default
	 */
	public static boolean isRA() {
		// Only "true" in any letter case gives true; any other text, such as "yes" or "1", gives
		// false.
		return Boolean.parseBoolean(get("isRA", "true"));
	}

	/**
	 * @return whether the test-system mode (fake cameras and devices) is on; "elnoto.testSystem",
	 *         false by default
	 */
	public static boolean isTestSystem() {
		// Only "true" in any letter case turns the test mode on.
		return Boolean.parseBoolean(get("testSystem", "false"));
	}
}
