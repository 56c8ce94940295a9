/*
 * Manages the HTTPS key store through StoredKeyStore. initializeKeyStore generates a 2048-bit RSA
 * key pair, self-signs a ten-year certificate for the configured subject and saves the store with
 * a new random password, replacing whatever was stored. The other methods load that store to read
 * the chain, to build a signing request or another self-signed certificate for the same key, or to
 * install a new chain over the unchanged private key. Every operation reloads the store from the
 * database, so nothing is cached between calls.
 */
package com.elnoto.libraries.security.keystore;

import com.elnoto.config.ConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.security.EncryptionService;
import com.elnoto.libraries.security.StoredKeyStore;
import com.elnoto.utils.CertificateUtils;
import com.elnoto.utils.CertificateUtils.ASN1Attribute;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * The key store of the HTTPS connector: one RSA key pair under {@link #KEY_ALIAS} with its
 * certificate chain, self-signed until a chain signed from {@link #getSigningRequest(Set)} is
 * installed.
 */
@ApplicationScoped
public class KeyStoreService extends StoredKeyStore {
	private static Logger log = Logger.getLogger(KeyStoreService.class);

	/**
	 * Every entry access uses this one alias, and initializeKeyStore creates a store holding only
	 * this entry.
	 */
	public static final String KEY_ALIAS = "agent";
	private static final String KEY_ALGORITHM = "RSA";
	private static final int KEY_SIZE = 2048;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	/**
	 * About ten years; selfSign also sets the start of validity one day back.
	 */
	private static final long VALIDITY_DAYS = 3650;

	@Inject
	private ConfigService configService;

	/**
	 * CDI constructor; configService and the inherited dependencies come by field injection.
	 */
	public KeyStoreService() {
		super("KEYSTORE");
	}

	/**
	 * Package-private constructor for use without CDI; configService stays null, so only the
	 * initializeKeyStore overload that takes attributes can be used.
	 */
	KeyStoreService(ConfigDao dao, EncryptionService encryptionService) {
		super("KEYSTORE", dao, encryptionService);
	}

	/**
	 * Replaces the key store with a new key pair and a self-signed certificate for the configured
	 * certificate attributes.
	 */
	public void initializeKeyStore() throws GeneralSecurityException, IOException, OperatorCreationException {
		// The subject attributes come from the configuration at the time of the call.
		initializeKeyStore(configService.getCertAttributes());
	}

	void initializeKeyStore(Set<ASN1Attribute> attributes) throws GeneralSecurityException, IOException, OperatorCreationException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(KEY_SIZE, SecureRandom.getInstance(EncryptionService.PRNG_ALGORITHM));
		KeyPair keyPair = generator.generateKeyPair();
		X509Certificate certificate = selfSign(keyPair, attributes);

		// The key entry and the store share this one password; getKeyPair and setCertificateChain
		// depend on that, since they read the key with getPassword.
		char[] password = newPassword();
		KeyStore keyStore = newStore();
		keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), password, new Certificate[] {certificate});
		// saveNew replaces both the stored password and the store, so the previous key pair is
		// gone.
		saveNew(keyStore, password);
		log.info("Initialized key store for " + certificate.getSubjectX500Principal().getName());
	}

	public Certificate[] getCertificateChain() throws KeyStoreException, CertificateException, IOException {
		// Returns null when the alias has no key entry, as KeyStore.getCertificateChain does.
		return load().getCertificateChain(KEY_ALIAS);
	}

	/**
	 * Sets the certificate chain of the key, e.g. the certificate signed from the signing request.
	 */
	public void setCertificateChain(Certificate[] chain) throws KeyStoreException, CertificateException, IOException,
			UnrecoverableKeyException, NoSuchAlgorithmException {
		KeyStore keyStore = load();
		char[] password = getPassword();
		// Reads the private key and stores it again under the same alias and password with the
		// given chain, whose first certificate must belong to this key.
		keyStore.setKeyEntry(KEY_ALIAS, keyStore.getKey(KEY_ALIAS, password), password, chain);
		// save keeps the existing store password.
		save(keyStore);
	}

	/**
	 * Sets the certificate as the whole chain of the key.
	 */
	public void setCertificate(X509Certificate certificate) throws KeyStoreException, CertificateException, IOException,
			UnrecoverableKeyException, NoSuchAlgorithmException {
		setCertificateChain(new Certificate[] {certificate});
	}

	/**
	 * @return a new certificate for the current key, self-signed, with the attributes as subject
	 */
	public X509Certificate getSelfSigned(Set<ASN1Attribute> attributes) throws CertificateException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, InvalidKeySpecException, NoSuchProviderException,
			OperatorCreationException, IOException {
		// Signs with the existing key pair and stores nothing; pass the result to setCertificate
		// to install it.
		return selfSign(getKeyPair(), attributes);
	}

	/**
	 * @return a PKCS#10 certificate signing request for the current key, with the attributes as
	 *         subject
	 */
	public PKCS10CertificationRequest getSigningRequest(Set<ASN1Attribute> attributes) throws CertificateException,
			UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
			InvalidKeySpecException, OperatorCreationException, IOException {
		KeyPair keyPair = getKeyPair();
		// The request is signed with the private key, proving possession of the key whose public
		// half it carries.
		ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
		return new JcaPKCS10CertificationRequestBuilder(CertificateUtils.toX500Name(attributes), keyPair.getPublic()).build(signer);
	}

	/**
	 * @return the common name of the current certificate, or "" when there is none
	 */
	public String getCurrentCertificateCommonName() {
		try {
			Certificate[] chain = getCertificateChain();
			if (chain != null && chain.length > 0) {
				// Reads the subject of the first certificate, the one for this key; the cast
				// assumes an X.509 chain.
				RDN[] names = new JcaX509CertificateHolder((X509Certificate) chain[0]).getSubject().getRDNs(BCStyle.CN);
				if (names.length > 0) {
					// When several CN values are present only the first is used; IETFUtils turns
					// its ASN.1 value into text.
					return IETFUtils.valueToString(names[0].getFirst().getValue());
				}
			}
		} catch (KeyStoreException | CertificateException | IOException e) {
			// Errors are logged and end in "", the same result as a store without a chain.
			log.error("Could not read the current certificate", e);
		}
		return "";
	}

	private KeyPair getKeyPair() throws KeyStoreException, CertificateException, IOException, UnrecoverableKeyException,
			NoSuchAlgorithmException {
		KeyStore keyStore = load();
		// getKey returns null when the alias has no key entry, and that case is turned into an
		// exception here.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, getPassword());
		if (privateKey == null) {
			throw new KeyStoreException("No key in the key store");
		}
		// The public key comes from the stored certificate, so after a new chain is installed it
		// is taken from that chain's first certificate.
		PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
		return new KeyPair(publicKey, privateKey);
	}

	private X509Certificate selfSign(KeyPair keyPair, Set<ASN1Attribute> attributes) throws CertificateException,
			OperatorCreationException, NoSuchAlgorithmException {
		X500Name subject = CertificateUtils.toX500Name(attributes);
		long now = System.currentTimeMillis();
		// A random non-negative serial of up to 64 bits.
		BigInteger serial = new BigInteger(64, SecureRandom.getInstance(EncryptionService.PRNG_ALGORITHM));
		// Issuer and subject are the same name, which makes the certificate self-signed; validity
		// runs from one day before now to VALIDITY_DAYS after now.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, serial,
				new Date(now - TimeUnit.DAYS.toMillis(1)), new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
				subject, keyPair.getPublic());
		ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
	}
}
