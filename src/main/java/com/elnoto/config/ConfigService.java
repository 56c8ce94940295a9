/*
 * Reads and writes agent settings as string values in the config database through the injected
 * ConfigDao. Nothing is cached, so every getter reads the current stored value. read and write
 * absorb database failures: a missing key or an SQL error reads as null, and a failed write is
 * only logged, so defaults apply instead. Maps are stored as JSON text and read back through
 * readMap, and subclasses supply the ports, the host address and the storage path.
 */
package com.elnoto.config;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.config.ConfigKeys;
import com.elnoto.utils.CertificateUtils;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Settings every agent keeps in its config database: secure mode, the address it serves on and
 * the parameters and events sent by the server.
 */
public abstract class ConfigService {
	private static Logger log = Logger.getLogger(ConfigService.class);

	/** Host name the agent uses to reach its own web server. */
	private static final String LOCAL_HOST_NAME = "localhost";

	/**
	 * Set by field injection, so the instance must come from the injector before any setting is
	 * read or written.
	 */
	@Inject
	private ConfigDao configDao;

	/** @return the HTTPS port */
	public abstract int getSecurePort();

	/** @return the HTTP port */
	public abstract int getUnsecurePort();

	/** @return the address of this host */
	public abstract InetAddress getHostInetAddress();

	/** @return the folder of the agent's shared utilities, null where there is none */
	public abstract String getElnotoStoragePath();

	/** @return the stored value, or null when absent or unreadable */
	private String read(String key) {
		try {
			return configDao.getValueByKey(key);
		} catch (ConfigDao.ValueNotInDBException e) {
			return null;
		} catch (SQLException e) {
			log.error("Could not read " + key, e);
			return null;
		}
	}

	private void write(String key, String value) {
		try {
			// Writing null deletes the key, so a later read returns null and the getter's default
			// applies.
			if (value == null) {
				configDao.deleteKeyAndValue(key);
			} else {
				configDao.addOrUpdateKeyValue(key, value);
			}
		} catch (SQLException e) {
			log.error("Could not write " + key, e);
		}
	}

	/**
	 * @return whether secure mode (HTTPS) is on; on unless stored as off, as registration
	 *         (RegistrationFilter) needs the HTTPS connector up before it
	 */
	public boolean isSecureSockets() {
		// Only a stored false, in any case, turns it off; a value that is absent, unreadable or
		// other text such as no keeps it on.
		return !"false".equalsIgnoreCase(read(ConfigKeys.SECURE_SOCKETS));
	}

	/** Same as {@link #isSecureSockets()}. */
	public boolean getSecureSockets() {
		return isSecureSockets();
	}

	public void setSecureSockets(boolean secureSockets) {
		write(ConfigKeys.SECURE_SOCKETS, Boolean.toString(secureSockets));
	}

	/** @return whether clients must present the trusted certificate; off unless stored as on */
	public boolean isMutualAuth() {
		// parseBoolean is true only for true in any case, so an absent or unreadable value gives
		// off.
		return Boolean.parseBoolean(read(ConfigKeys.MUTUAL_AUTH));
	}

	/** Sets the common name used in the agent's certificate. */
	public void setSubjectName(String subjectName) {
		write(ConfigKeys.SUBJECT_NAME, subjectName);
	}

	/**
	 * @return the subject of the agent's certificate: its common name, the stored subject name or
	 *         else the host name
	 */
	public Set<CertificateUtils.ASN1Attribute> getCertAttributes() {
		String subjectName = read(ConfigKeys.SUBJECT_NAME);
		// A missing or blank subject falls back to the host name. The result always holds exactly
		// one trimmed CN attribute, e.g. CN=agent1 for a stored value of " agent1 ".
		if (subjectName == null || subjectName.trim().isEmpty()) {
			subjectName = BasicConfig.getHostName();
		}
		Set<CertificateUtils.ASN1Attribute> attributes = new HashSet<>();
		attributes.add(new CertificateUtils.ASN1Attribute("CN", subjectName.trim()));
		return attributes;
	}

	/** @return "https" in secure mode, else "http" */
	public String getScheme() {
		// Reads the setting on each call, so the scheme follows the value stored at the time of
		// the call.
		return isSecureSockets() ? "https" : "http";
	}

	/** @return the secure port in secure mode, else the plain one */
	public int getPort() {
		// Reads the setting on each call, like getScheme, so the port and scheme always agree with
		// each other.
		return isSecureSockets() ? getSecurePort() : getUnsecurePort();
	}

	/** @return the host name the agent uses to reach its own web server */
	public String getLocalHostName() {
		return LOCAL_HOST_NAME;
	}

	/**
	 * Stores the free-form parameters sent by the server (such as forceHist=true); null removes
	 * them.
	 */
	public void setCustomAgentParams(Map<String, String> customAgentParams) {
		// Stored as a JSON object string, e.g. {"forceHist":"true"}.
		write(ConfigKeys.CUSTOM_AGENT_PARAMS, customAgentParams == null ? null : new Gson().toJson(customAgentParams));
	}

	/** @return the parameters sent by the server, empty when none are stored */
	public Map<String, String> getCustomAgentParamsAsMap() {
		return readMap(ConfigKeys.CUSTOM_AGENT_PARAMS);
	}

	/**
	 * Stores the events the server asked to trigger (event id to time triggered); null removes
	 * them.
	 */
	public void setTriggeredEvents(Map<String, String> triggeredEvents) {
		write(ConfigKeys.TRIGGERED_EVENTS, triggeredEvents == null ? null : new Gson().toJson(triggeredEvents));
	}

	/** @return the events the server asked to trigger, empty when none are stored */
	public Map<String, String> getTriggeredEvents() {
		return readMap(ConfigKeys.TRIGGERED_EVENTS);
	}

	/** @return the map stored as JSON under the key, empty when absent or unreadable */
	private Map<String, String> readMap(String key) {
		String json = read(key);
		if (json == null) {
			// Each call returns a new map, so changes to it are not stored unless they are passed
			// back to a setter.
			return new HashMap<>();
		}
		try {
			Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
			// Gson returns null for stored text that is the JSON null, and that null is replaced
			// by an empty map.
			return map == null ? new HashMap<>() : map;
		} catch (JsonParseException e) {
			log.error("Stored value of " + key + " is not readable", e);
			return new HashMap<>();
		}
	}

	/**
	 * @return a new recording agent document holding only this host's identity (serial number
	 *         and name), for alerts sent before a full collection has been stored
	 */
	public RecordingAgentV2 getRecentRAShell() {
		// Builds a new object on every call, so changes to it do not carry over to later calls.
		RecordingAgentV2 shell = new RecordingAgentV2();
		shell.setSerialNumber(BasicConfig.getHostV2SerialNumber());
		shell.setName(BasicConfig.getHostName());
		return shell;
	}
}
