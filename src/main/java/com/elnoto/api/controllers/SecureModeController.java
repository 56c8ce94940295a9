/*
 * Switches the service to SSL through a two-step handshake. register trusts the caller's
 * certificate, starts SSL and turns secure sockets on. It also schedules a rollback one minute
 * later that removes that certificate and restores the earlier secure-sockets value. complete must
 * cancel that rollback before it runs for the change to stay. The pending rollback lives in a
 * static field shared by all instances. register and getSigningRequest first make sure the key
 * store and trust store exist, and deactivate turns secure sockets off directly.
 */
package com.elnoto.api.controllers;

import com.elnoto.api.json.JsonResponse;
import com.elnoto.api.json.SecureModeActiveJson;
import com.elnoto.api.json.SecureModeCertificateJson;
import com.elnoto.api.json.SecureModeGetCSRRequest;
import com.elnoto.api.json.SecureModeGetCSRResponse;
import com.elnoto.config.ConfigService;
import com.elnoto.libraries.security.keystore.KeyStoreService;
import com.elnoto.libraries.security.truststore.TrustStoreService;
import com.elnoto.security.SSLService;
import com.elnoto.threading.Rollback;
import com.elnoto.utils.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;

import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.operator.OperatorCreationException;

@WebServlet("/secureMode/*")
public class SecureModeController extends Controller {
	private static Logger log = Logger.getLogger(SecureModeController.class);

	@Inject private ConfigService configService;
	@Inject private SSLService sslService;
	/**
	 * This is the single pending rollback for the whole process; register replaces it under the
	 * class lock, and complete reads it.
	 */
	private static Rollback rollback;

	@Inject
	private TrustStoreService trustStoreService;
	@Inject
	private KeyStoreService keyStoreService;
	@Api
	public JsonResponse register(SecureModeRegisterCommand cmd) {
		SecureModeCertificateJson response = new SecureModeCertificateJson();

		try {
			// The stores are created first so the trust store exists before the caller's
			// certificate is added.
			initializeSecureStores();
			trustStoreService.addCertificate(cmd.getCertificate());

			synchronized (SecureModeController.class) {
				// An earlier register still waiting for complete is undone with this one.
				Rollback previous = (rollback != null && !rollback.isDone() && rollback.cancel()) ? rollback : null;
				// The new rollback chains any cancelled predecessor. For example, register A then
				// register B within the minute: A's rollback is cancelled, and B's rollback holds
				// it. If complete never comes, B's rollback removes B, restores the value captured
				// at B, then runs A's rollback, which removes A and restores the value captured at
				// A.
				rollback = new Rollback.Builder()
						.run(this.new SecureModeRollback(cmd.getCertificate(), configService.getSecureSockets(), previous))
						.after(1, TimeUnit.MINUTES).start();
			}

			// The caller gets this server's leaf certificate, the first entry of the key store
			// chain, as Base64 of its encoded form.
			response.setCertificate(Base64.encodeBase64String(keyStoreService.getCertificateChain()[0].getEncoded()));
		} catch (KeyStoreException | CertificateException | IOException e) {
			log.error("Error loading truststore",e);
			response.setError("Error loading truststore");
		} catch (InvalidParameterException e) {
			log.error("Certificate not found in request",e);
			response.setError("Certificate not found in request");
		}


		// Stop here when the response no longer reports success, so SSL is never started after a
		// failure above.
		if (!response.getWorked()) return response;

		try {
			// SSL is started before the flag is set, so a failed start leaves secure sockets
			// unchanged, although the rollback is already scheduled.
			sslService.start();
			configService.setSecureSockets(true);
		} catch (IOException e) {
			log.error("Error starting SSL",e);
			response.setError("Error starting SSL");
		}

		return response;
	}

	@Api
	public JsonResponse getSigningRequest(SecureModeCSRCommand cmd) {
		SecureModeGetCSRResponse response = new SecureModeGetCSRResponse();
		try {
			initializeSecureStores();
			response.setRequest(keyStoreService.getSigningRequest(cmd.getAttributes()));
		} catch(GeneralSecurityException|IOException|OperatorCreationException e) {
			response.setError("Error generating CSR", e.getMessage());
			log.error("Error generating CSR", e);
		}
		return response;
	}

	/**
	 * Initialization failures are only logged, so callers carry on and fail later on the store
	 * they need. The key store is handled first because a newly created trust store is seeded with
	 * the key store's own leaf certificate.
	 */
	private void initializeSecureStores() {
		try {
			if(!keyStoreService.isInitialized()) {
				keyStoreService.initializeKeyStore();
			}
		} catch(Exception e) {
			log.error("Error initializing keystore",e);
		}
		try {
			if(!trustStoreService.isInitialized()) {
				trustStoreService.initializeTrustStore();
				trustStoreService.addCertificate((X509Certificate)keyStoreService.getCertificateChain()[0]);
			}
		} catch(Exception e) {
			log.error("Error initializing truststore",e);
		}
	}

	@Api
	public JsonResponse complete() {
		SecureModeActiveJson response = new SecureModeActiveJson();

		// A finished rollback means the window has passed and the registration was undone.
		// Otherwise, cancelling the rollback keeps the registration, and secure sockets is set
		// again and read back to confirm the change took.
		if (rollback.isDone()) {
			response.setError("Took too long, rolled back.");
		} else if (rollback.cancel()) {
			configService.setSecureSockets(true);
			if (!configService.isSecureSockets()) {
				response.setError("Could not complete SSL configuration");
			} else {
				response.setActive( configService.isSecureSockets() );
			}
		} else {
			response.setError("Could not cancel rollback");
		}

		return response;
	}

	@Api
	public JsonResponse deactivate() {
		SecureModeActiveJson jsonResponse = new SecureModeActiveJson();
		// The value is read back to confirm that the switch-off took effect.
		configService.setSecureSockets(false);
		if( configService.isSecureSockets() ) {
			jsonResponse.setError("Could not deactivate SSL");
		}
		jsonResponse.setActive( configService.isSecureSockets() );
		return jsonResponse;
	}

	/**
	 * getCertificate decodes the Base64 field into DER bytes and parses them as X.509, and it
	 * parses again on every call. isValid returns false on a parse failure or when the current
	 * time is outside the certificate's validity period, because both cases raise
	 * CertificateException subclasses.
	 */
	public static class SecureModeRegisterCommand extends Command<SecureModeCertificateJson> {
		@Validation
		public X509Certificate getCertificate() throws CertificateException {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream bais = new ByteArrayInputStream(Base64.decodeBase64(validatedRequest.getCertificate()));
			return (X509Certificate) certFactory.generateCertificate(bais);
		}

		@Validation(validator="value")
		public boolean isValid() {
			try {
				getCertificate().checkValidity();
				return true;
			} catch (CertificateException e) {
				return false;
			}
		}
	}

	public static class SecureModeCSRCommand extends Command<SecureModeGetCSRRequest> {
		@Validation
		public Set<CertificateUtils.ASN1Attribute> getAttributes() {
			return validatedRequest.getAttributes();
		}
	}

	/**
	 * A non-static inner class, so run can reach the controller's trust store and config services.
	 * run removes the certificate, logging a failure and continuing, then restores the captured
	 * secure-sockets value. Only after that does it run any chained older rollback, so
	 * registrations unwind newest first.
	 */
	private class SecureModeRollback extends Rollback {
		private X509Certificate certificate;
		private boolean secureSockets;
		private final Rollback previous;

		public SecureModeRollback(X509Certificate certificate, boolean secureSockets, Rollback previous) {
			this.certificate = certificate;
			this.secureSockets = secureSockets;
			this.previous = previous;
		}

		@Override
		public void run() {
			log.debug("Rolling back SecureMode");
			try {
				trustStoreService.removeCertificate(certificate);
			} catch (KeyStoreException | IOException e) {
				log.error("Failed to remove certificate for " + certificate.getSubjectDN().getName());
			}
			configService.setSecureSockets(secureSockets);
			if (previous != null) {
				previous.run();
			}
		}
	}
}
