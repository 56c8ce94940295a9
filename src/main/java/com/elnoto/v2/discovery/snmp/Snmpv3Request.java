/*
 * Adds the v3 protocol names to the v2 fields. SnmpService picks the v3 path from the subclass
 * type alone.
 */
package com.elnoto.v2.discovery.snmp;

/**
 * An SNMP v3 request. SnmpService sends it as a v3 user-based request; the community field, when
 * set, is taken as the user name. No caller supplies passphrases, so the request goes at
 * noAuthNoPriv: the authentication and privacy protocols are kept as configured but cannot be
 * applied without keys.
 */
public class Snmpv3Request extends Snmpv2Request {

	public String authProtocol;
	public String privacyProtocol;

	public void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}

	public void setPrivacyProtocol(String privacyProtocol) {
		this.privacyProtocol = privacyProtocol;
	}
}
