/*
 * Base for a PKCS12 key store kept in the config database instead of on disk. The store's bytes
 * are kept under its name, and its password, encrypted by EncryptionService, under the name plus a
 * suffix. A subclass builds a store with newStore and newPassword and persists it once with
 * saveNew; later it loads, changes and saves it with load and save. getStoreFile writes the
 * current bytes to a file for code that needs a path. Database errors become IOException, and a
 * missing store or password raises an exception, except in isInitialized.
 */
package com.elnoto.libraries.security;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.config.BasicConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.Base64;

import javax.inject.Inject;

/**
 * A PKCS12 store kept in the config database under its name, with its password stored encrypted
 * under name + "_PASSWORD". {@link #getStoreFile()} writes it out for Tomcat's HTTPS connector.
 */
public abstract class StoredKeyStore {
	private static final String TYPE = "PKCS12";
	/**
	 * For a store named KEYSTORE the password entry is KEYSTORE_PASSWORD.
	 */
	private static final String PASSWORD_SUFFIX = "_PASSWORD";

	@Inject
	private ConfigDao dao;
	@Inject
	private EncryptionService encryptionService;

	private final String name;

	/**
	 * CDI constructor: dao and encryptionService are filled by field injection after it runs.
	 */
	protected StoredKeyStore(String name) {
		this.name = name;
	}

	/** For use without CDI. */
	protected StoredKeyStore(String name, ConfigDao dao, EncryptionService encryptionService) {
		this.name = name;
		this.dao = dao;
		this.encryptionService = encryptionService;
	}

	/**
	 * @return true when the store is in the config database
	 */
	public boolean isInitialized() {
		try {
			// Checks only the store bytes, not the password entry; a database error counts as not
			// initialized.
			return read(name) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the stored store to a file in the work directory.
	 * @return the file, PKCS12, opened with {@link #getStorePassword()}
	 */
	public File getStoreFile() throws IOException {
		byte[] bytes = read(name);
		if (bytes == null) {
			throw new IOException(name + " is not initialized");
		}
		// The file name is the lower-cased store name plus .p12, for example keystore.p12 for
		// KEYSTORE; the file is overwritten on every call so it matches the database.
		File file = new File(BasicConfig.getWorkDir() + name.toLowerCase() + ".p12");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	public String getStorePassword() throws IOException {
		return new String(getPassword());
	}

	protected KeyStore newStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(TYPE);
		// Loading from a null stream creates an empty store, which KeyStore requires before
		// entries can be added.
		keyStore.load(null, null);
		return keyStore;
	}

	/** A random password for a new store. */
	protected char[] newPassword() throws NoSuchAlgorithmException {
		// 18 random bytes encode to exactly 24 Base64 characters, with no padding.
		byte[] random = new byte[18];
		SecureRandom.getInstance(EncryptionService.PRNG_ALGORITHM).nextBytes(random);
		return Base64.getEncoder().encodeToString(random).toCharArray();
	}

	protected KeyStore load() throws KeyStoreException, CertificateException, IOException {
		byte[] bytes = read(name);
		if (bytes == null) {
			throw new KeyStoreException(name + " is not initialized");
		}
		KeyStore keyStore = KeyStore.getInstance(TYPE);
		try {
			// A wrong password or corrupt bytes make load throw IOException.
			keyStore.load(new ByteArrayInputStream(bytes), getPassword());
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e);
		}
		return keyStore;
	}

	/** Stores the store under its current password. */
	protected void save(KeyStore keyStore) throws KeyStoreException, CertificateException, IOException {
		// Reuses the stored password, so only the store bytes are rewritten.
		write(keyStore, getPassword());
	}

	/** Stores the store, replacing the stored one and its password. */
	protected void saveNew(KeyStore keyStore, char[] password) throws KeyStoreException, CertificateException, IOException {
		try {
			// The password entry is written before the store bytes; load can open the new store
			// only after both writes have succeeded.
			write(name + PASSWORD_SUFFIX, encryptionService.encrypt(new String(password).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException("Could not encrypt the password of " + name, e);
		}
		write(keyStore, password);
	}

	protected char[] getPassword() throws IOException {
		byte[] stored = read(name + PASSWORD_SUFFIX);
		if (stored == null) {
			throw new IOException("No password for " + name);
		}
		try {
			// Decoded as UTF-8, matching the encoding saveNew used.
			return new String(encryptionService.decrypt(stored), StandardCharsets.UTF_8).toCharArray();
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not decrypt the password of " + name, e);
		}
	}

	private void write(KeyStore keyStore, char[] password) throws KeyStoreException, CertificateException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The store is protected with this password, and load later opens it with the password
			// read back from the database.
			keyStore.store(out, password);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e);
		}
		write(name, out.toByteArray());
	}

	private void write(String key, byte[] value) throws IOException {
		try {
			dao.addOrUpdateKeyValueAsBytes(key, value);
		} catch (SQLException e) {
			throw new IOException("Could not store " + key + " in the config database", e);
		}
	}

	/**
	 * @return the bytes stored under the key, or null when there are none
	 */
	private byte[] read(String key) throws IOException {
		try {
			// A missing key gives null, so each caller decides whether absence is an error.
			return dao.getValueByKeyAsBytes(key);
		} catch (ConfigDao.ValueNotInDBException e) {
			return null;
		} catch (SQLException e) {
			throw new IOException("Could not read " + key + " from the config database", e);
		}
	}
}
