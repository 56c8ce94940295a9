/*
 * Wraps one Apache HttpClient built at construction with the given TLS context and host name
 * check, so every request of an instance shares its connection pool. httpGet hands the raw
 * response to the caller with per-call timeouts. authGetToUrl2 adds a Basic header, reads the
 * whole body as UTF-8 and closes the response itself.
 */
package com.elnoto.libraries.utils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP(S) GET requests over one pooled client. The TLS context is given by whoever makes the
 * instance: the beans are told apart by the qualifiers in com.elnoto.security.SecureContext
 * (Device for other servers, Local for this machine's Tomcat).
 */
public class WebUtils {
	private static Logger log = Logger.getLogger(WebUtils.class.getName());

	/**
	 * Built once and never closed here, so it lives as long as its WebUtils.
	 */
	private final CloseableHttpClient client;

	/**
	 * @param sslContext the keys and trust used for https
	 * @param hostnameVerifier checks the server's name against its certificate
	 */
	public WebUtils(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
		this.client = HttpClients.custom()
				.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, hostnameVerifier))
				.build();
	}

	/**
	 * Sends a GET. The caller reads the entity to its end (which frees the connection).
	 * @param timeoutMillis limit for connecting and for each wait on the reply
	 */
	public HttpResponse httpGet(URI uri, int timeoutMillis) throws IOException {
		HttpGet get = new HttpGet(uri);
		// One value serves three limits: waiting for a pooled connection, opening the socket and
		// each pause between reply packets. 5000 allows a long reply as long as no single pause
		// exceeds five seconds; 0 means no limit in HttpClient.
		get.setConfig(RequestConfig.custom()
				.setConnectTimeout(timeoutMillis)
				.setConnectionRequestTimeout(timeoutMillis)
				.setSocketTimeout(timeoutMillis)
				.build());
		// The response is not closed here, so its connection stays leased until the caller
		// consumes the entity or closes the response.
		return client.execute(get);
	}

	/**
	 * Sends a GET with HTTP Basic authentication.
	 * @return the reply body whatever its status, or "" if the request failed
	 */
	public String authGetToUrl2(String url, String username, String password) {
		try {
			HttpGet get = new HttpGet(url);
			// Username and password are joined by a colon, then UTF-8 encoded and Base64 encoded,
			// as the Basic scheme requires: "u" and "p" give "Basic dTpw".
			String credentials = username + ":" + password;
			// Setting the header directly sends the credentials with the first request instead of
			// waiting for a 401 challenge.
			get.setHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.encodeBase64String(credentials.getBytes(StandardCharsets.UTF_8)));
			// try-with-resources closes the response and frees its connection even when reading
			// the body fails.
			try (CloseableHttpResponse response = client.execute(get)) {
				return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			log.error("GET " + url + " failed", e);
			// Any failure gives "", so callers cannot tell a failed request from an empty body.
			return "";
		}
	}
}
