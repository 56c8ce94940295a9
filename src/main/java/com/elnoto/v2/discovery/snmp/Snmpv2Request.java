/*
 * Mutable holder for one SNMP target and OID, filled through its public fields or setters and read
 * by SnmpService.
 */
package com.elnoto.v2.discovery.snmp;

import java.net.InetAddress;

/**
 * One SNMP v2c request: the agent's address and port, the read community and the OID asked for.
 * A null port means 161; the OID may be written with or without a leading dot.
 */
public class Snmpv2Request {

	public InetAddress ipAddress;
	public Integer port;
	/**
	 * Also read as the user name when the request is an Snmpv3Request.
	 */
	public String community;
	public String OID;

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public void setOID(String OID) {
		this.OID = OID;
	}
}
