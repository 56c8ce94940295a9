/*
 * Holds one interface of an appliance as plain fields. Names, team, addresses and health have
 * setters, while mtu, speed, the default gateway and the traffic figures can be read but have no
 * setter here, so a reader must handle null for each of them.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * One network interface of a StorStac appliance. The interface listing gives names, team,
 * addresses and link health; the traffic figures stay null until something fills them.
 */
public class StorStacNic {

	private String device;
	private String fullDeviceName;
	private String groupName;
	private String healthSummary;
	/**
	 * Addresses and the subnet mask are kept as the text given, not parsed, so a malformed value
	 * passes through unchanged.
	 */
	private String IPAddr;
	private String MACAddr;
	private String subnetMask;
	private String defaultGateway;
	/**
	 * Boxed numbers, so a missing value is null, not 0; readers that unbox them without a check
	 * would throw NullPointerException.
	 */
	private Long mtu;
	private Long speed;
	/**
	 * Rates are Doubles, while totals and drop counts are Longs; nothing relates the rates to the
	 * totals.
	 */
	private Double rxBytesPerSecond;
	private Double txBytesPerSecond;
	private Long rxBytesTotal;
	private Long txBytesTotal;
	private Long rxDroppedPackets;
	private Long txDroppedPackets;

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setFullDeviceName(String fullDeviceName) {
		this.fullDeviceName = fullDeviceName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getHealthSummary() {
		return healthSummary;
	}

	public void setHealthSummary(String healthSummary) {
		this.healthSummary = healthSummary;
	}

	public String getIPAddr() {
		return IPAddr;
	}

	public void setIPAddr(String IPAddr) {
		this.IPAddr = IPAddr;
	}

	public String getMACAddr() {
		return MACAddr;
	}

	public void setMACAddr(String MACAddr) {
		this.MACAddr = MACAddr;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public Long getMtu() {
		return mtu;
	}

	public Long getSpeed() {
		return speed;
	}

	public Double getRxBytesPerSecond() {
		return rxBytesPerSecond;
	}

	public Double getTxBytesPerSecond() {
		return txBytesPerSecond;
	}

	public Long getRxBytesTotal() {
		return rxBytesTotal;
	}

	public Long getTxBytesTotal() {
		return txBytesTotal;
	}

	public Long getRxDroppedPackets() {
		return rxDroppedPackets;
	}

	public Long getTxDroppedPackets() {
		return txDroppedPackets;
	}
}
