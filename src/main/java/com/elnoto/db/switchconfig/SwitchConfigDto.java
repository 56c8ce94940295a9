/*
 * ORMLite entity for one switch polled over SNMP. The primary key is the address text taken from
 * the constructor's InetAddress, and the ip column stores the same address through
 * InetAddressPersister. The other columns hold the SNMP port, community, probe type, SNMPv3
 * protocols, MAC, serial and extra-OID group. The MAC is kept as a string column and converted to
 * and from MacAddress only in its accessors.
 */
package com.elnoto.db.switchconfig;

import com.elnoto.db.persisters.InetAddressPersister;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.snmp.SnmpDefinitions;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.net.InetAddress;

/**
 * A switch polled over SNMP (table switches), keyed by its address text. The address is stored
 * as its text ("192.0.2.1"), which the dao's lookups match whole, or after the '/' of the
 * "host/address" form.
 */
@DatabaseTable(tableName = SwitchConfigDto.TABLE_NAME)
public class SwitchConfigDto {

	public static final String TABLE_NAME = "switches";

	@DatabaseField(id = true)
	private String id;

	/**
	 * The persister class is named here because InetAddress is not a type ORMLite stores by
	 * itself.
	 */
	@DatabaseField(columnName = "ip", persisterClass = InetAddressPersister.class)
	private InetAddress ip;

	@DatabaseField(columnName = "port")
	private Integer port;

	@DatabaseField(columnName = "commString")
	private String commString;

	/**
	 * A field initializer, so a new config starts as SNMPv2. A loaded row with a stored value
	 * replaces this default.
	 */
	@DatabaseField(columnName = "probeType")
	private SnmpDefinitions.ProbeType probeType = SnmpDefinitions.ProbeType.SNMPv2;

	@DatabaseField(columnName = "authProtocol")
	private String authProtocol;

	@DatabaseField(columnName = "privacyProtocol")
	private String privacyProtocol;

	@DatabaseField(columnName = "macAddr")
	private String macAddr;

	@DatabaseField(columnName = "serialNum")
	private String serialNum;

	/** Group of the extra OIDs read from this switch (see OidDao). */
	@DatabaseField(columnName = "oidGroup")
	private String oidGroup;

	/**
	 * Package-private no-argument constructor for ORMLite, which sets the fields itself when it
	 * loads a row.
	 */
	SwitchConfigDto() {
	}

	/** An SNMPv2 switch at the address and port, read with the community. */
	public SwitchConfigDto(InetAddress ip, int port, String commString) {
		// The key is derived once, here. It stays in step with ip because neither field has a
		// setter.
		this.id = ip.getHostAddress();
		this.ip = ip;
		this.port = port;
		this.commString = commString;
	}

	public static DatabaseTableConfig<SwitchConfigDto> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(SwitchConfigDto.class, TABLE_NAME, null);
	}

	public String getId() {
		return id;
	}

	public InetAddress getIp() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getCommString() {
		return commString;
	}

	public SnmpDefinitions.ProbeType getProbeType() {
		return probeType;
	}

	public String getAuthProtocol() {
		return authProtocol;
	}

	public String getPrivacyProtocol() {
		return privacyProtocol;
	}

	/** @return the stored MAC address, null when none is stored */
	public MacAddress getMacAddr() {
		// A new MacAddress is built from the stored text on every call.
		return macAddr == null ? null : new MacAddress(macAddr);
	}

	public void setMacAddr(MacAddress macAddr) {
		// Stores MacAddress's own text form, which the getter turns back into a MacAddress.
		this.macAddr = macAddr == null ? null : macAddr.getMacAddr();
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getOidGroup() {
		return oidGroup;
	}
}
