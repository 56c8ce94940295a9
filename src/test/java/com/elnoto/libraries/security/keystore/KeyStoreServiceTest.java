/*
 * Builds a key store over a SQLite config table in a temporary folder, initialized with a
 * certificate whose common name is agent-1. One test checks a certificate signing request against
 * the stored key. The other replaces the certificate with a new self-signed one. Both take the
 * first entry of getCertificateChain as the current certificate.
 */
package com.elnoto.libraries.security.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnoto.db.config.ConfigDaoImpl;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.libraries.security.EncryptionService;
import com.elnoto.utils.CertificateUtils;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreServiceTest {
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	private JdbcConnectionSource connectionSource;
	private KeyStoreService service;

	@Before
	public void setUp() throws Exception {
		System.setProperty("elnoto.workDir", workDir.getRoot().getAbsolutePath());
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + workDir.newFile("raconfig"));
		TableUtils.createTable(connectionSource, ConfigDto.getDatabaseTableConfig());
		service = new KeyStoreService(new ConfigDaoImpl(connectionSource), new EncryptionService());
		// Every test starts from a key store whose certificate has the common name agent-1.
		service.initializeKeyStore(subject("agent-1"));
	}

	private static Set<CertificateUtils.ASN1Attribute> subject(String commonName) {
		// LinkedHashSet keeps CN before O, which is the order of the expected name in the signing
		// request test.
		return new LinkedHashSet<>(Arrays.asList(new CertificateUtils.ASN1Attribute("CN", commonName),
				new CertificateUtils.ASN1Attribute("O", "Elnoto")));
	}

	@After
	public void tearDown() throws Exception {
		connectionSource.close();
		System.clearProperty("elnoto.workDir");
	}

	@Test
	public void signingRequestHasTheGivenSubjectAndTheStoredKey() throws Exception {
		// The request subject comes from the argument, not from the current certificate.
		PKCS10CertificationRequest request = service.getSigningRequest(subject("agent.example"));

		assertEquals(new X500Name("CN=agent.example,O=Elnoto"), request.getSubject());
		X509Certificate current = (X509Certificate) service.getCertificateChain()[0];
		// A valid signature under the current certificate's public key shows the request was
		// signed with the stored private key.
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(current.getPublicKey())));
	}

	@Test
	public void newSelfSignedCertificateChangesTheCommonName() throws Exception {
		assertEquals("agent-1", service.getCurrentCertificateCommonName());

		// The new certificate is made by the service itself and then set back as the current one.
		service.setCertificate(service.getSelfSigned(subject("agent-2")));

		X509Certificate current = (X509Certificate) service.getCertificateChain()[0];
		assertEquals("agent-2", service.getCurrentCertificateCommonName());
		// verify throws unless the certificate is signed by its own public key, so this checks
		// that it is self-signed.
		current.verify(current.getPublicKey());
	}
}
