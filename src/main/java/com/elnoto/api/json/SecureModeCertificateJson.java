/*
 * Used as both request and answer: Gson fills certificate on input, and setCertificate fills it on
 * output; the text is not decoded or checked here.
 */
package com.elnoto.api.json;

/**
 * A Base64 DER certificate: the peer's in the register request, the agent's in the answer.
 */
public class SecureModeCertificateJson extends JsonResponse {

	private String certificate;

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
}
