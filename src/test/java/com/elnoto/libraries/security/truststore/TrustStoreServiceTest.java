/*
 * Adds self-signed certificates to TrustStoreService over a SQLite config table in a temporary
 * folder, then inspects the KeyStore it returns. Entries are aliased by the subject DN string. A
 * lookup by that string therefore finds the certificate, and removal deletes it. Adding another
 * certificate with the same subject overwrites the entry instead of adding a second one.
 */
package com.elnoto.libraries.security.truststore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnoto.db.config.ConfigDaoImpl;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.libraries.security.EncryptionService;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrustStoreServiceTest {
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	private JdbcConnectionSource connectionSource;
	private TrustStoreService service;

	@Before
	public void setUp() throws Exception {
		// Set before the EncryptionService is built, so any key file it writes stays in the
		// temporary folder.
		System.setProperty("elnoto.workDir", workDir.getRoot().getAbsolutePath());
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + workDir.newFile("raconfig"));
		TableUtils.createTable(connectionSource, ConfigDto.getDatabaseTableConfig());
		service = new TrustStoreService(new ConfigDaoImpl(connectionSource), new EncryptionService());
		// Each test starts from a freshly initialized trust store in a new database file.
		service.initializeTrustStore();
	}

	@After
	public void tearDown() throws Exception {
		connectionSource.close();
		System.clearProperty("elnoto.workDir");
	}

	@Test
	public void certificateIsFoundUnderItsSubjectDnAndRemoved() throws Exception {
		X509Certificate collector = certificate("CN=collector, O=Elnoto");
		service.addCertificate(collector);

		// the lookup ClientAuthenticationFilter makes
		KeyStore trustStore = service.getTrustStore();
		// The alias is computed with the same getName() call on the same certificate, so the
		// spacing in the DN string matches.
		String alias = collector.getSubjectDN().getName();
		assertTrue(trustStore.containsAlias(alias));
		// Certificate equality compares the encoded form, so this is the exact certificate that
		// was added.
		assertEquals(collector, trustStore.getCertificate(alias));

		service.removeCertificate(collector);
		// A fresh getTrustStore after removal no longer has the alias.
		assertFalse(service.getTrustStore().containsAlias(alias));
	}

	@Test
	public void sameSubjectReplacesTheStoredCertificate() throws Exception {
		X509Certificate first = certificate("CN=collector");
		// Two key pairs give two distinct certificates with one subject.
		X509Certificate second = certificate("CN=collector");
		service.addCertificate(first);
		service.addCertificate(second);

		KeyStore trustStore = service.getTrustStore();
		// Only one entry remains, and it is the second certificate.
		assertEquals(1, trustStore.size());
		assertEquals(second, trustStore.getCertificate(second.getSubjectDN().getName()));
	}

	private static X509Certificate certificate(String subject) throws Exception {
		// Each call makes a new RSA key pair, so certificates never share a key.
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name(subject);
		long now = System.currentTimeMillis();
		// Issuer and subject are the same name, and the certificate is signed with its own private
		// key, so it is self-signed. It is valid from now for 86400000 ms, one day, with the
		// current time as its serial.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
				new Date(now + 86400000L), name, keyPair.getPublic());
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}
}
