/*
 * Supplies the WebUtils beans for the Device and Local qualifiers. Each producer builds a fresh
 * TLS context whose trust manager accepts every certificate chain, and pairs it with a host name
 * verifier that accepts every name.
 */
package com.elnoto.security;

import com.elnoto.libraries.utils.WebUtils;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;

/**
 * Produces the WebUtils for each SecureContext. Devices and this machine's Tomcat answer https
 * with self-signed certificates, so both accept any certificate and host name.
 */
@ApplicationScoped
public class WebUtilsProducer {

	/**
	 * Has no scope annotation, so CDI treats it as dependent: each injection point gets its own
	 * WebUtils.
	 */
	@Produces @SecureContext.Device
	public WebUtils getDeviceWebUtils() throws GeneralSecurityException {
		return new WebUtils(trustAnyCertificate(), NoopHostnameVerifier.INSTANCE);
	}

	@Produces @SecureContext.Local
	public WebUtils getLocalWebUtils() throws GeneralSecurityException {
		return new WebUtils(trustAnyCertificate(), NoopHostnameVerifier.INSTANCE);
	}

	/**
	 * A new context is built per call; passing null for the key managers and the random source
	 * lets JSSE use its defaults.
	 */
	private static SSLContext trustAnyCertificate() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {new X509TrustManager() {
			// The check methods are empty, so no chain is ever rejected; getAcceptedIssuers offers
			// no issuers to the peer.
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
}
