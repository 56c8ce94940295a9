/*
 * Converts the signing request to its DER encoding when it is set and stores it as Base64 text;
 * getEncoded can throw IOException, which the caller must handle.
 */
package com.elnoto.api.json;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Answer holding a certificate signing request, Base64 DER.
 */
public class SecureModeGetCSRResponse extends JsonResponse {

	private String request;

	public void setRequest(PKCS10CertificationRequest request) throws IOException {
		this.request = Base64.encodeBase64String(request.getEncoded());
	}
}
