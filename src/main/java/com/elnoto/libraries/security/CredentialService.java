/*
 * Stores and fetches logins in the config database. Each login is written as a small JSON object
 * with username and password, encrypted by EncryptionService and stored as bytes under a fixed
 * prefix plus a device IP or a VMS serial number. read decrypts, parses and wraps the result in a
 * Credential, and returns null both for a missing key and for any failure. Writes throw
 * SQLException, with encryption errors wrapped in it.
 */
package com.elnoto.libraries.security;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.VmsDbCredentialDto;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Logins of devices and of the VMS, kept encrypted in the config database: a device's under its
 * IP address, the VMS ones under the host's serial number.
 */
@ApplicationScoped
public class CredentialService {
	private static Logger log = Logger.getLogger(CredentialService.class);

	/**
	 * Keys take the form of this prefix followed by DEVICE_ and the IP text, VMS_ and a serial, or
	 * VMS_DB_ and a serial; changing any part leaves logins stored under the old keys unreadable
	 * here.
	 */
	private static final String KEY_PREFIX = "CREDENTIAL_";

	@Inject
	private ConfigDao dao;
	@Inject
	private EncryptionService encryptionService;

	public CredentialService() {
	}

	/**
	 * Package-private constructor that wires both dependencies by hand, without CDI.
	 */
	CredentialService(ConfigDao dao, EncryptionService encryptionService) {
		this.dao = dao;
		this.encryptionService = encryptionService;
	}

	/**
	 * @return the stored login of the device, or null when there is none
	 */
	public Credential getCredentials(DeviceCredentialDto dto) {
		return read(key(dto));
	}

	/**
	 * @return the stored login of the VMS, or null when there is none
	 */
	public Credential getCredentials(VmsCredentialDto dto) {
		// The VMS key and the VMS database key differ by the DB_ part, so the two logins of one
		// serial number are stored separately.
		return read(KEY_PREFIX + "VMS_" + dto.getSerialNumber());
	}

	/**
	 * @return the stored login of the VMS database, or null when there is none
	 */
	public Credential getCredentials(VmsDbCredentialDto dto) {
		return read(KEY_PREFIX + "VMS_DB_" + dto.getSerialNumber());
	}

	/**
	 * @return a login with an empty user name and password
	 */
	public Credential getEmptyCredentials() {
		return new Credential("", new char[0]);
	}

	/**
	 * Stores the user name and password of the device, replacing the stored ones.
	 */
	public void setCredentials(DeviceCredentialDto dto) throws SQLException {
		write(key(dto), dto);
	}

	private static String key(DeviceCredentialDto dto) {
		// Keyed by the textual IP from getHostAddress, so a device's login is found again only
		// under the same IP.
		return KEY_PREFIX + "DEVICE_" + dto.getIpAddress().getHostAddress();
	}

	private void write(String key, CredentialDto dto) throws SQLException {
		JsonObject json = new JsonObject();
		// Null fields are stored as empty strings, so a login written here always reads back with
		// both properties present.
		json.addProperty("username", dto.getUsername() == null ? "" : dto.getUsername());
		json.addProperty("password", dto.getPassword() == null ? "" : dto.getPassword());
		try {
			// The JSON text is encoded as UTF-8 before encryption, and read decodes it with the
			// same charset.
			dao.addOrUpdateKeyValueAsBytes(key, encryptionService.encrypt(json.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | IOException e) {
			// Encryption failures are rethrown as SQLException, so callers handle a single checked
			// exception type.
			throw new SQLException("Could not encrypt the credentials for " + key, e);
		}
	}

	private Credential read(String key) {
		try {
			byte[] plain = encryptionService.decrypt(dao.getValueByKeyAsBytes(key));
			JsonObject json = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
			// A missing property makes json.get return null and the call on it throw
			// NullPointerException, which is caught below with the other RuntimeExceptions.
			return new Credential(json.get("username").getAsString(), json.get("password").getAsString().toCharArray());
		} catch (ConfigDao.ValueNotInDBException e) {
			return null;
		} catch (SQLException | GeneralSecurityException | IOException | RuntimeException e) {
			// Catching RuntimeException also covers malformed JSON and a non-object value, so
			// every read failure is logged and reported as null.
			log.error("Could not read the credentials for " + key, e);
			return null;
		}
	}
}
