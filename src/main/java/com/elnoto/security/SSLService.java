/*
 * Manages Tomcat's HTTPS connector on the configured secure port at runtime. start makes sure the
 * key and trust stores exist. If a started connector is found on the port, start only reloads the
 * stores into it; otherwise it clears any leftover connector and adds a new one. The connector is
 * always looked up through the Tomcat Service from TomcatUtils rather than held in a field. start,
 * restart and stop are synchronized on the instance and can call each other reentrantly. active is
 * not synchronized.
 */
package com.elnoto.security;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.platform.tomcat.TomcatUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.catalina.Engine;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Runs the HTTPS connector on the secure port in the Tomcat this application runs in, with the
 * key store and trust store of secure mode, asking clients for a certificate ("want").
 */
@ApplicationScoped
public class SSLService {
	private static Logger log = Logger.getLogger(SSLService.class);

	@Inject
	private RAConfigService configService;
	@Inject
	private KeyStoreService keyStoreService;
	@Inject
	private TrustStoreService trustStoreService;

	/**
	 * Starts the HTTPS connector with the current key and trust stores; when it is running, makes
	 * it take up the current stores.
	 */
	public synchronized void start() throws IOException {
		// Resolved first, so that outside Tomcat the call fails before any store files are
		// created.
		Service service = getService();
		// Both the reload path and the new-connector path read the store files, so the stores must
		// exist before either runs.
		initializeStores();
		Connector running = findConnector(service);
		// A connector that exists but is not STARTED is not reused; the stop call below removes
		// it.
		if (running != null && running.getState() == LifecycleState.STARTED) {
			// New connections get the current stores; open ones (such as the request that asks
			// for it) go on
			configure(running.findSslHostConfigs()[0]);
			((AbstractHttp11Protocol<?>) running.getProtocolHandler()).reloadSslHostConfigs();
			log.info("Reloaded the key and trust stores of the HTTPS connector");
			return;
		}
		// Clears stopped or failed connectors on the secure port so the new one does not clash
		// with them.
		stop(service);

		Connector connector = new Connector("HTTP/1.1");
		connector.setPort(configService.getSecurePort());
		connector.setScheme("https");
		connector.setSecure(true);
		// Without the SSLEnabled property the connector would serve plain HTTP on the secure port.
		connector.setProperty("SSLEnabled", "true");

		SSLHostConfig sslHostConfig = new SSLHostConfig();
		// The verification level comes from config; the class comment describes it as "want".
		sslHostConfig.setCertificateVerification(configService.getClientAuth());
		// The certificate entry must exist before configure runs, because configure sets key store
		// details only on certificates already in the config.
		sslHostConfig.addCertificate(new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED));
		configure(sslHostConfig);
		connector.addSslHostConfig(sslHostConfig);

		try {
			// Tomcat starts a connector added to a running service; the following lines deal with
			// a start that fails.
			service.addConnector(connector);
		} catch (IllegalArgumentException e) {
			// Tomcat reports a failed start this way; the connector stays in the service
			stop(service);
			throw new IOException("Could not start the HTTPS connector on port " + configService.getSecurePort(), e);
		}
		// Covers a start that failed without an exception; the connector is removed so the next
		// attempt starts clean.
		if (connector.getState() != LifecycleState.STARTED) {
			stop(service);
			throw new IOException("The HTTPS connector on port " + configService.getSecurePort() + " did not start");
		}
		log.info("Started the HTTPS connector on port " + configService.getSecurePort());
	}

	/**
	 * Stops the HTTPS connector and starts it again with the current stores.
	 * @param force also start it when it is not running
	 */
	public synchronized void restart(boolean force) throws IOException {
		// Without force, a connector that is not running stays off.
		if (active() || force) {
			// Stopping first makes start build a new connector instead of only reloading the
			// stores into the running one.
			stop();
			start();
		}
	}

	/**
	 * Stops and removes the HTTPS connector, if there is one.
	 */
	public synchronized void stop() throws IOException {
		stop(getService());
	}

	/**
	 * @return true when an HTTPS connector runs on the secure port
	 */
	public boolean active() {
		// Not being in Tomcat shows up here as an IOException and is reported as false.
		try {
			Connector connector = findConnector(getService());
			return connector != null && connector.getState() == LifecycleState.STARTED;
		} catch (IOException e) {
			log.error("Could not check the HTTPS connector", e);
			return false;
		}
	}

	/**
	 * Points the connector's configuration at the current key and trust stores.
	 */
	private void configure(SSLHostConfig sslHostConfig) throws IOException {
		// The paths and passwords are read from the store services on each call, so a reload picks
		// up their current values.
		sslHostConfig.setTruststoreFile(trustStoreService.getStoreFile().getAbsolutePath());
		sslHostConfig.setTruststorePassword(trustStoreService.getStorePassword());
		sslHostConfig.setTruststoreType("PKCS12");
		for (SSLHostConfigCertificate certificate : sslHostConfig.getCertificates()) {
			certificate.setCertificateKeystoreFile(keyStoreService.getStoreFile().getAbsolutePath());
			certificate.setCertificateKeystorePassword(keyStoreService.getStorePassword());
			certificate.setCertificateKeystoreType("PKCS12");
			// The alias selects the key entry that the key store service writes.
			certificate.setCertificateKeyAlias(KeyStoreService.KEY_ALIAS);
		}
	}

	/**
	 * Creates the key store (with its self-signed certificate) and the trust store (trusting that
	 * certificate) when they are not there yet, e.g. on the first start.
	 */
	private void initializeStores() throws IOException {
		try {
			// The key store is created first; the trust store is then filled from its certificate.
			if (!keyStoreService.isInitialized()) {
				keyStoreService.initializeKeyStore();
			}
			if (!trustStoreService.isInitialized()) {
				trustStoreService.initializeTrustStore();
			}
			// Tomcat cannot use an empty trust store (e.g. after regenerateKeys)
			if (trustStoreService.getTrustStore().size() == 0) {
				// Element 0 of the chain is this machine's own certificate, which the trust store
				// then trusts.
				trustStoreService.addCertificate((X509Certificate) keyStoreService.getCertificateChain()[0]);
			}
		} catch (GeneralSecurityException | OperatorCreationException e) {
			throw new IOException("Could not create the key and trust stores", e);
		}
	}

	private void stop(Service service) {
		Connector connector;
		// Loops until none is left, so several connectors on the secure port are all removed.
		while ((connector = findConnector(service)) != null) {
			service.removeConnector(connector);
			try {
				// releases the port, which stays bound after stop
				connector.destroy();
			} catch (LifecycleException e) {
				log.warn("Could not destroy the HTTPS connector", e);
			}
			log.info("Stopped the HTTPS connector on port " + connector.getPort());
		}
	}

	/**
	 * The connector on the secure port. It is looked up in Tomcat rather than kept, as it outlives a
	 * redeployment of this application.
	 */
	private Connector findConnector(Service service) {
		for (Connector connector : service.findConnectors()) {
			// Requires both the port and the secure flag, so a plain connector on the same port is
			// left alone.
			if (connector.getPort() == configService.getSecurePort() && connector.getSecure()) {
				return connector;
			}
		}
		return null;
	}

	private Service getService() throws IOException {
		try {
			// The Host's parent is taken as an Engine, and the Engine's Service is the one that
			// holds the connectors.
			return ((Engine) TomcatUtils.getHost().getParent()).getService();
		} catch (IllegalStateException e) {
			throw new IOException("Not running in Tomcat", e);
		}
	}
}
