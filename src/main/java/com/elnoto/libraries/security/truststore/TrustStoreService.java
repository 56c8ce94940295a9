/*
 * Keeps the trusted client certificates in a key store that the StoredKeyStore base class loads
 * and saves under the name "TRUSTSTORE". Each change loads the whole store, edits one entry and
 * saves the whole store back. initializeTrustStore must therefore have saved a store before the
 * other methods can load one.
 */
package com.elnoto.libraries.security.truststore;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.security.EncryptionService;
import com.elnoto.libraries.security.StoredKeyStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;

/**
 * The trust store of the HTTPS connector: the client certificates accepted for mutual
 * authentication, each stored under its subject DN (ClientAuthenticationFilter looks them up by it).
 */
@ApplicationScoped
public class TrustStoreService extends StoredKeyStore {

	public TrustStoreService() {
		super("TRUSTSTORE");
	}

	/**
	 * Takes the ConfigDao and EncryptionService directly and hands them to the base class, with
	 * the same store name as the public constructor.
	 */
	TrustStoreService(ConfigDao dao, EncryptionService encryptionService) {
		super("TRUSTSTORE", dao, encryptionService);
	}

	/**
	 * Replaces the trust store with an empty one.
	 */
	public void initializeTrustStore() throws GeneralSecurityException, IOException {
		// newStore and newPassword come from the base class, and whatever store was saved before
		// is overwritten.
		saveNew(newStore(), newPassword());
	}

	public KeyStore getTrustStore() throws KeyStoreException {
		try {
			return load();
		} catch (CertificateException | IOException e) {
			// Read failures are wrapped with their cause kept, so callers handle a single
			// exception type.
			throw new KeyStoreException("Could not load the trust store", e);
		}
	}

	/**
	 * Trusts the certificate, under its subject DN.
	 */
	public void addCertificate(X509Certificate certificate) throws KeyStoreException, CertificateException, IOException {
		addCertificate(certificate.getSubjectDN().getName(), certificate);
	}

	/**
	 * Trusts the certificate under the given alias, replacing what was stored under it.
	 */
	public void addCertificate(String alias, X509Certificate certificate) throws KeyStoreException, CertificateException, IOException {
		KeyStore trustStore = load();
		trustStore.setCertificateEntry(alias, certificate);
		save(trustStore);
	}

	/**
	 * Removes the certificate, whatever its alias. Nothing happens when it is not stored.
	 */
	public void removeCertificate(X509Certificate certificate) throws KeyStoreException, IOException {
		try {
			KeyStore trustStore = load();
			// getCertificateAlias gives the alias of the first entry that holds an equal
			// certificate, so the lookup does not depend on the entry being stored under its
			// subject DN.
			String alias = trustStore.getCertificateAlias(certificate);
			if (alias != null) {
				trustStore.deleteEntry(alias);
				// The store is saved only after a delete, so an unknown certificate leaves the
				// stored data untouched.
				save(trustStore);
			}
		} catch (CertificateException e) {
			throw new KeyStoreException("Could not load the trust store", e);
		}
	}
}
