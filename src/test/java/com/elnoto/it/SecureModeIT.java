/*
 * Checks the agent's secure mode from outside, over plain HTTP and over TLS on port 10146, and
 * compares the answers with the certificate the TLS port actually presents and with the agent's
 * SQLite config. makeCollector builds one self-signed collector certificate for the whole class.
 * Most tests register it first; mutual-auth tests must also call complete before presenting it as
 * a client certificate. Settings are written straight into the raconfig table, and defaultSettings
 * removes them around every test. All requests go through send, which never follows redirects, so
 * the local endpoints' Location headers can be asserted.
 */
package com.elnoto.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Secure mode against the deployed WAR: /secureMode (the collector's registration, over HTTPS on
 * the agent's secure port), /secureModeLocal/* (this machine only), and the filters in front of
 * them. The settings the filters read (SECURE_SOCKETS, MUTUAL_AUTH) are the agent's own, in its
 * config database; each test starts and ends with both unset (secure sockets on, mutual auth off).
 */
public class SecureModeIT {

	static final String AGENT = AgentIT.AGENT;
	static final String HTTPS_HOST = "localhost";
	static final int HTTPS_PORT = 10146;
	static final String HTTPS = "https://" + HTTPS_HOST + ":" + HTTPS_PORT;
	/**
	 * The work-dir property is joined to "raconfig.db" with no separator, so a value for
	 * agent.work.dir must end with one, as the default does.
	 */
	static final String DB = "jdbc:sqlite:" + System.getProperty("agent.work.dir", "target/agent-work/") + "raconfig.db";

	/**
	 * Created once in makeCollector and shared by every test; collector is self-signed, so subject
	 * and issuer are the same name and collectorKeys signs it.
	 */
	static KeyPair collectorKeys;
	static X509Certificate collector;

	@BeforeClass
	public static void makeCollector() throws Exception {
		collectorKeys = newKeys();
		// nanoTime gives each run its own subject, so two runs never present the same collector
		// name.
		String name = "CN=collector " + System.nanoTime();
		collector = sign(name, info(collectorKeys), name, collectorKeys.getPrivate());
	}

	/**
	 * Runs before and after each test, so even a test that fails midway leaves both settings
	 * removed; a missing row means the agent uses its defaults.
	 */
	@Before
	@After
	public void defaultSettings() throws Exception {
		setSetting("MUTUAL_AUTH", null);
		setSetting("SECURE_SOCKETS", null);
	}

	// /secureMode

	@Test
	public void registerTrustsTheCollectorAndAnswersWithTheServedCertificate() throws Exception {
		// register posts the collector over HTTPS without a client certificate, which is the only
		// path this endpoint answers on.
		JsonObject answer = register();
		try {
			assertTrue(answer.toString(), answer.get("worked").getAsBoolean());
			// The returned certificate is MIME Base64, which may contain line breaks, and must
			// equal what the TLS handshake presents.
			assertEquals(servedCertificate(), certificate(Base64.getMimeDecoder().decode(answer.get("certificate").getAsString())));
			// A 404 proves the handshake with the collector's certificate succeeded and the
			// request reached the server; a refused handshake would throw IOException instead of
			// giving a status.
			assertEquals(404, https("/", collectorKeys.getPrivate(), collector).status); // TLS accepts its certificate now
		} finally {
			// Completed in finally, so registration is closed even when an assertion above fails.
			post(AGENT + "/secureMode/complete", "");
		}
	}

	@Test
	public void completeCancelsTheRollbackOnce() throws Exception {
		register();
		// The first complete after register reports active; the second finds nothing pending and
		// answers worked false.
		JsonObject first = json(post(AGENT + "/secureMode/complete", "").body);
		assertTrue(first.toString(), first.get("active").getAsBoolean());
		JsonObject second = json(post(AGENT + "/secureMode/complete", "").body);
		assertFalse(second.get("worked").getAsBoolean());
	}

	@Test
	public void getSigningRequestForTheAskedSubject() throws Exception {
		// The subject is given as type/value pairs, and the answer's request field is plain Base64
		// DER, not PEM.
		JsonObject answer = json(post(AGENT + "/secureMode/getSigningRequest",
				"{\"attributes\":[{\"type\":\"CN\",\"value\":\"asked\"},{\"type\":\"O\",\"value\":\"Collector\"}]}").body);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(answer.get("request").getAsString()));
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
		// Both attribute orders are accepted because X500Name.toString keeps whatever order the
		// agent encoded.
		assertTrue(csr.getSubject().toString(), csr.getSubject().toString().matches("(CN=asked,O=Collector|O=Collector,CN=asked)"));
	}

	@Test
	public void deactivateTurnsSecureSocketsOff() throws Exception {
		// The reply reports the new state, and the change must also reach the config row that
		// defaultSettings removes afterwards.
		JsonObject answer = json(post(AGENT + "/secureMode/deactivate", "").body);
		assertTrue(answer.get("worked").getAsBoolean());
		assertFalse(answer.get("active").getAsBoolean());
		assertEquals("false", getSetting("SECURE_SOCKETS"));
	}

	@Test
	public void registrationOnlyOverHttpsInSecureModeWithoutMutualAuth() throws Exception {
		// Three refused cases each get an empty body: the plain HTTP port, HTTPS with mutual auth
		// on and no client certificate, and HTTPS with secure sockets off.
		String body = "{\"certificate\":\"" + Base64.getEncoder().encodeToString(collector.getEncoded()) + "\"}";
		assertEquals("", post(AGENT + "/secureMode/register", body).body);
		setSetting("MUTUAL_AUTH", "true");
		assertEquals("", https("/secureMode/register", null, null, body).body);
		// Mutual auth is reset before secure sockets are turned off, so each case changes only one
		// setting.
		setSetting("MUTUAL_AUTH", null);
		setSetting("SECURE_SOCKETS", "false");
		assertEquals("", https("/secureMode/register", null, null, body).body);
	}

	// ClientAuthenticationFilter

	@Test
	public void mutualAuthAnswersOnlyTheTrustedCertificate() throws Exception {
		// Register and complete first, so the collector is already trusted before mutual auth is
		// switched on.
		register();
		post(AGENT + "/secureMode/complete", "");
		setSetting("MUTUAL_AUTH", "true");

		// Only the trusted certificate gets the real answer, which contains the serverType member.
		assertTrue(https("/vnnformatv2", collectorKeys.getPrivate(), collector).body.contains("\"serverType\""));
		// Without a client certificate the handshake passes but the filter answers with an empty
		// body.
		assertEquals("", https("/vnnformatv2", null, null).body);
		KeyPair keys = newKeys();
		// signed by the collector, so TLS accepts it, but it is not the certificate in the trust store
		String name = collector.getSubjectX500Principal().getName();
		assertEquals("", https("/vnnformatv2", keys.getPrivate(), sign(name, info(keys), name, collectorKeys.getPrivate())).body);
		// A self-signed stranger is rejected during the handshake, which reaches the client as
		// IOException rather than as a response.
		try {
			https("/vnnformatv2", keys.getPrivate(), sign("CN=stranger", info(keys), "CN=stranger", keys.getPrivate()));
			fail("a certificate the agent does not trust was accepted");
		} catch (IOException expected) {
		}
	}

	// /secureModeLocal/*

	@Test
	public void localGetSigningRequestIsPem() throws Exception {
		PKCS10CertificationRequest csr = localSigningRequest();
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
	}

	@Test
	public void localRegenerateKeysMakesANewKeyForTheName() throws Exception {
		// The key before regeneration is captured so the change can be shown by comparing public
		// keys.
		PKCS10CertificationRequest before = localSigningRequest();
		Response response = get(AGENT + "/secureModeLocal/regenerateKeys?name=regenerated");
		// Local endpoints answer with a redirect; send does not follow it, so the target stays
		// readable in Location.
		assertEquals("/SecureMode.jsp", response.location);
		PKCS10CertificationRequest after = localSigningRequest();
		assertNotEquals(before.getSubjectPublicKeyInfo(), after.getSubjectPublicKeyInfo());
		assertEquals(new X500Name("CN=regenerated"), after.getSubject());
	}

	@Test
	public void localSetSubjectName() throws Exception {
		// A form-encoded body; subname becomes the CN of the next signing request.
		assertEquals("/SecureMode.jsp", post(AGENT + "/secureModeLocal/setSubjectName", "subname=named").location);
		assertEquals(new X500Name("CN=named"), localSigningRequest().getSubject());
	}

	@Test
	public void localInstallCertificateIsServed() throws Exception {
		PKCS10CertificationRequest csr = localSigningRequest();
		// Signs the agent's own public key with a throwaway CA key, so only the agent holds the
		// matching private key.
		X509Certificate signed = sign(csr.getSubject().toString(), csr.getSubjectPublicKeyInfo(), "CN=Test CA", newKeys().getPrivate());

		// The MIME encoder wraps lines at 76 characters, as PEM expects.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(signed.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		Response response = multipart(AGENT + "/secureModeLocal/installCertificate", "certificate", "agent.pem", pem);
		// Success is reported only through the redirect target, not through a status code.
		assertTrue(response.location, response.location.contains("Installed Successfully"));
		assertEquals(signed, servedCertificate());
	}

	@Test
	public void localRestartSSLServesTheNewCertificate() throws Exception {
		// A fresh name per run, so a certificate left from an earlier run cannot satisfy the
		// check.
		String name = "restarted" + System.nanoTime();
		post(AGENT + "/secureModeLocal/setSubjectName", "subname=" + name);
		assertEquals("/restartssl.jsp", post(AGENT + "/secureModeLocal/restartSSL", "").location);
		// Polls every 500 ms for up to 20 s; IOException while the port restarts is swallowed and
		// retried, and on timeout served holds the last name seen.
		long end = System.currentTimeMillis() + 20000;
		String served = "";
		while (!served.equals("CN=" + name) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			try {
				// getName returns RFC 2253 form, so a single-CN subject reads as "CN=name".
				served = servedCertificate().getSubjectX500Principal().getName();
			} catch (IOException restarting) {
			}
		}
		assertEquals("CN=" + name, served);
	}

	@Test
	public void localDeactivateTurnsSecureSocketsOff() throws Exception {
		// mode=ssl_deactivate is the form field this endpoint receives.
		assertEquals("/SecureMode.jsp", post(AGENT + "/secureModeLocal/deactivate", "mode=ssl_deactivate").location);
		assertEquals("false", getSetting("SECURE_SOCKETS"));
	}

	@Test
	public void localRefusedFromOtherAddresses() throws Exception {
		// Keeps the last up, non-loopback IPv4 address found; interface order decides which one
		// that is.
		String address = null;
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(nic.getInetAddresses())) {
				if (nic.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress()) {
					address = a.getHostAddress();
				}
			}
		}
		// With no such address the test is skipped, not failed.
		assumeTrue("no non-loopback address on this machine", address != null);
		// The same agent port, reached through that address instead of localhost.
		String other = AGENT.replace("localhost", address);
		for (String job : new String[] {"getSigningRequest", "regenerateKeys?name=x"}) {
			// Every local job, read or write, must be refused with 403.
			assertEquals(job, 403, get(other + "/secureModeLocal/" + job).status);
		}
		for (String job : new String[] {"setSubjectName", "installCertificate", "restartSSL", "deactivate"}) {
			assertEquals(job, 403, post(other + "/secureModeLocal/" + job, "").status);
		}
		// The secure-mode page itself is refused from that address as well.
		assertEquals(403, get(other + "/SecureMode.jsp").status);
	}

	// helpers

	static class Response {
		/**
		 * Status code, body text (empty when there is no stream), and the Location header (null
		 * when absent).
		 */
		int status;
		String body;
		String location;
	}

	static JsonObject register() throws Exception {
		String body = "{\"certificate\":\"" + Base64.getEncoder().encodeToString(collector.getEncoded()) + "\"}";
		// No client key or certificate, and a JSON body with the collector's DER in Base64.
		return json(https("/secureMode/register", null, null, body).body);
	}

	static PKCS10CertificationRequest localSigningRequest() throws Exception {
		String pem = get(AGENT + "/secureModeLocal/getSigningRequest").body;
		// The PEM header is checked first, so a failure shows the text received instead of a parse
		// error.
		assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			return (PKCS10CertificationRequest) parser.readObject();
		}
	}

	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/**
	 * A null body makes send issue a GET.
	 */
	static Response get(String url) throws IOException {
		return send((HttpURLConnection) new URL(url).openConnection(), null, null);
	}

	static Response post(String url, String body) throws IOException {
		// Every post is labelled form-encoded, including the empty and JSON bodies the tests send.
		return send((HttpURLConnection) new URL(url).openConnection(), body, "application/x-www-form-urlencoded");
	}

	static Response multipart(String url, String field, String fileName, String content) throws IOException {
		// The nanoTime suffix keeps the boundary out of the PEM content.
		String boundary = "----it" + System.nanoTime();
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/x-pem-file\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return send((HttpURLConnection) new URL(url).openConnection(), body, "multipart/form-data; boundary=" + boundary);
	}

	static Response https(String path, PrivateKey key, X509Certificate certificate) throws Exception {
		// No body, so this overload sends a GET.
		return https(path, key, certificate, null);
	}

	/** A request to the secure port, with the client certificate if one is given. */
	static Response https(String path, PrivateKey key, X509Certificate certificate, String body) throws Exception {
		HttpsURLConnection con = (HttpsURLConnection) new URL(HTTPS + path).openConnection();
		con.setSSLSocketFactory(tls(key, certificate).getSocketFactory());
		// Any host name is accepted, since the served certificate's subject is set by the tests,
		// not to localhost.
		con.setHostnameVerifier((host, session) -> true);
		return send(con, body, "application/json");
	}

	static Response send(HttpURLConnection con, String body, String contentType) throws IOException {
		// Redirects are not followed so Location stays readable; connect waits 10 s and reads wait
		// 180 s.
		con.setInstanceFollowRedirects(false);
		con.setConnectTimeout(10000);
		con.setReadTimeout(180000);
		// Any non-null body, even an empty one, turns the request into a POST with that content
		// type.
		if (body != null) {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Response response = new Response();
		response.status = con.getResponseCode();
		response.location = con.getHeaderField("Location");
		// Statuses of 400 and above are read from the error stream, which can be null; that gives
		// an empty body.
		InputStream in = response.status < 400 ? con.getInputStream() : con.getErrorStream();
		response.body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		return response;
	}

	/** The certificate the secure port answers with. */
	static X509Certificate servedCertificate() throws Exception {
		// No client certificate is offered; element 0 of the peer chain is the agent's own
		// certificate.
		try (SSLSocket socket = (SSLSocket) tls(null, null).getSocketFactory().createSocket(HTTPS_HOST, HTTPS_PORT)) {
			socket.startHandshake();
			return (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
	}

	/** TLS that accepts the agent's certificate, whoever signed it, and presents the given one. */
	static SSLContext tls(PrivateKey key, X509Certificate certificate) throws Exception {
		// presents the certificate whether or not the agent names its issuer as one it accepts
		KeyManager[] keyManagers = key == null ? null : new KeyManager[] {new X509ExtendedKeyManager() {
			public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
				return "client";
			}
			public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
				return "client";
			}
			// The alias is ignored; the chain is always just the given certificate.
			public X509Certificate[] getCertificateChain(String alias) {
				return new X509Certificate[] {certificate};
			}
			public PrivateKey getPrivateKey(String alias) {
				return key;
			}
			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return new String[] {"client"};
			}
			public String[] getServerAliases(String keyType, Principal[] issuers) {
				// The context only acts as a client, so the server-side methods return null.
				return null;
			}
			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return null;
			}
		}};
		// A null SecureRandom in init below means the default source is used.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, new TrustManager[] {new X509TrustManager() {
			// Both checks are empty, so any chain the agent sends passes and none is pinned.
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		return context;
	}

	static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a fresh 2048-bit RSA pair; nothing is reused between calls.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static SubjectPublicKeyInfo info(KeyPair keys) {
		return SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded());
	}

	/**
	 * A certificate of the subject for the public key, signed with the issuer's key; a CA, as TLS
	 * only takes a CA as the anchor of a client's chain.
	 */
	static X509Certificate sign(String subject, SubjectPublicKeyInfo key, String issuer, PrivateKey issuerKey) throws Exception {
		// Valid from one minute before now to 86400000 ms (24 h) after, with a nanoTime serial, so
		// certificates made in one run get distinct serials.
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static X509Certificate certificate(byte[] der) throws Exception {
		// Parses DER bytes, such as the decoded certificate from the register answer.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** Sets one of the agent's settings in its config database; null removes it. */
	static void setSetting(String key, String value) throws Exception {
		// A null value deletes the row; otherwise INSERT OR REPLACE writes the value with the
		// current time as timestamp.
		try (Connection db = DriverManager.getConnection(DB);
				PreparedStatement statement = db.prepareStatement(value == null ? "DELETE FROM raconfig WHERE key = ?"
						: "INSERT OR REPLACE INTO raconfig (key, value, timestamp) VALUES (?, ?, ?)")) {
			statement.setString(1, key);
			if (value != null) {
				statement.setString(2, value);
				statement.setLong(3, System.currentTimeMillis());
			}
			statement.executeUpdate();
		}
	}

	static String getSetting(String key) throws Exception {
		try (Connection db = DriverManager.getConnection(DB);
				PreparedStatement statement = db.prepareStatement("SELECT value FROM raconfig WHERE key = ?")) {
			statement.setString(1, key);
			try (ResultSet result = statement.executeQuery()) {
				// Returns null when the key has no row, which is how an unset setting reads.
				return result.next() ? result.getString(1) : null;
			}
		}
	}
}
