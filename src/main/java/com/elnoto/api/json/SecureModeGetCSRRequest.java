/*
 * Gson fills attributes from the request; when the request has none, the set stays null, and
 * duplicates collapse according to ASN1Attribute's equals.
 */
package com.elnoto.api.json;

import com.elnoto.utils.CertificateUtils;

import java.util.Set;

/**
 * Request for a certificate signing request with the given subject attributes.
 */
public class SecureModeGetCSRRequest {

	private Set<CertificateUtils.ASN1Attribute> attributes;

	public Set<CertificateUtils.ASN1Attribute> getAttributes() {
		return attributes;
	}
}
