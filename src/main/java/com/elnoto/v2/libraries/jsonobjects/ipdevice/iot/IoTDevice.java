/*
 * Represents a device from the agent's device table for SNMP polling. The table row supplies name,
 * address, port, read community and OID group. getSnmpRequest turns one OID into a request aimed
 * at this device, and text values end up as properties through propertyMissing.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.iot;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.discovery.snmp.Snmpv2Request;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;

/**
 * A device configured in the agent's device table and read over SNMP: each OID of its OID group
 * becomes a state or a property.
 */
public class IoTDevice extends IPDevice {
	private static final int DEFAULT_SNMP_PORT = 161;

	private String oidGroups;
	private Boolean isReachable;

	public IoTDevice(InetAddress ipAddr) {
		super(ipAddr);
	}

	/** A device from its row in the device table. */
	public IoTDevice(DeviceConfigDto dto) {
		super(dto.getIp());
		setName(dto.getDeviceName());
		// A row without an SNMP port falls back to 161; the community string is taken as given,
		// null included.
		setSnmpSettings(dto.getSnmpPort() != null ? dto.getSnmpPort() : DEFAULT_SNMP_PORT, dto.getCommString());
		this.oidGroups = dto.getOidGroup();
	}

	/** The OID group whose OIDs are read from this device. */
	public String getOidGroups() {
		return oidGroups;
	}

	/** An SNMP v2 GET request of the OID at this device's address, port and read community. */
	public Snmpv2Request getSnmpRequest(String oid) {
		// A new request on every call, so each OID gets its own object and settings changed in
		// between apply to the next request.
		Snmpv2Request request = new Snmpv2Request();
		request.ipAddress = getIpAddr();
		request.port = getSnmpPort();
		request.community = getSnmpReadCommunity();
		request.OID = oid;
		return request;
	}

	/** Keeps an SNMP value that is not a number as a property of the device. */
	public void propertyMissing(String name, String value) {
		addProperty(name, value);
	}

	public void setIsReachable(boolean isReachable) {
		this.isReachable = isReachable;
	}
}
