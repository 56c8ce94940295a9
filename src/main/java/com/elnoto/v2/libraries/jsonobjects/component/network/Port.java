/*
 * Gathers what is known about one network port into a single record for JSON transfer. Most
 * members are nullable fields, and null means the value was not reported. Only the addresses are
 * converted on the way in: MAC text is parsed into MacAddress objects, and IP text is parsed into
 * an InetAddress without any name lookup, with unparsable text becoming no address. The
 * learned-MAC list is created on the first addition, so it stays null on a port that never learns
 * one.
 */
package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A network port: one interface of a host adapter or one port of a switch, with its addresses,
 * link, traffic (bytes per second) and packet and PoE counters. A switch port also lists the MAC
 * addresses learned on it.
 */
public class Port extends Component {

	private Integer number;
	private Integer ifType;
	private String deviceType;
	private String pnpDeviceId;
	private String status;
	private Boolean online;
	private String groupName;
	private MacAddress macAddr;
	/**
	 * Null until addToMacList first runs; an ArrayList, so it keeps learning order and duplicates.
	 */
	private Collection<MacAddress> macList;
	/**
	 * Kept parsed, so getIpAddr and getIpAddrStr both derive from this one value.
	 */
	private InetAddress ipAddr;
	private String broadcastAddr;
	private String subnetMask;
	private String defaultGateway;
	private Long mtu;
	private Long linkSpeed;
	/**
	 * Rates in bytes per second as Double, unlike the Long counters that follow.
	 */
	private Double trafficDown;
	private Double trafficUp;
	private Long trafficDroppedDown;
	private Long trafficDroppedUp;
	private Long trafficTotalDown;
	private Long trafficTotalUp;
	private Long inboundErrorFreeDroppedCount;
	private Long inboundErroredDroppedCount;
	private Long outboundErrorFreeDroppedCount;
	private Long outboundErroredDroppedCount;
	private Long sublayerPromotedAddressedCount;
	private Long sublayerPromotedUnaddressedCount;
	private Long upperlayerPromotedAddressedCount;
	private Long upperlayerPromotedUnaddressedCount;
	private String poePortStatus;
	/**
	 * PoE counters stay null on a port that reports no PoE data.
	 */
	private Long poeAbsentCount;
	private Long poeDenyCount;
	private Long poeInvalidCount;
	private Long poeOverloadCount;
	private Long poeShortCount;

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public void setIfType(Integer ifType) {
		this.ifType = ifType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setPnpDeviceId(String pnpDeviceId) {
		this.pnpDeviceId = pnpDeviceId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public MacAddress getMacAddr() {
		return macAddr;
	}

	public void setMacAddr(MacAddress macAddr) {
		this.macAddr = macAddr;
	}

	/**
	 * Null clears the MAC; text that is not a MAC address throws MacAddress.InvalidMacAddressFormat.
	 */
	public void setMacAddr(String macAddr) {
		// Parses at once, so bad text fails here rather than when the record is sent. Both
		// setMacAddr overloads take a reference type, so a bare null argument does not compile;
		// cast it to MacAddress or String.
		this.macAddr = macAddr == null ? null : new MacAddress(macAddr);
	}

	/**
	 * The MAC addresses learned on this port, or null when none was.
	 */
	public Collection<MacAddress> getMacList() {
		return macList;
	}

	/**
	 * Adds a MAC address learned on this port, e.g. "00:1A:2B:3C:4D:5E".
	 */
	public void addToMacList(String macAddr) {
		// The list is created before the address is parsed, so a first call with malformed text
		// throws but leaves an empty list behind, and getMacList then returns an empty collection
		// instead of null.
		if (macList == null) {
			macList = new ArrayList<>();
		}
		// No duplicate check: the same address added twice appears twice.
		macList.add(new MacAddress(macAddr));
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	/**
	 * Takes a numeric address such as "10.0.0.5" or "fe80::1"; null or anything else clears the
	 * address.
	 */
	public void setIpAddr(String ipAddr) {
		try {
			this.ipAddr = ipAddr == null ? null : InetAddresses.forString(ipAddr.trim());
		} catch (IllegalArgumentException e) {
			this.ipAddr = null;
		}
	}

	/**
	 * The address as text, or null.
	 */
	public String getIpAddrStr() {
		// getHostAddress writes IPv6 in uncompressed form, so "fe80::1" set as text reads back as
		// "fe80:0:0:0:0:0:0:1"; compare parsed addresses, not strings.
		return ipAddr == null ? null : ipAddr.getHostAddress();
	}

	public String getBroadcastAddr() {
		return broadcastAddr;
	}

	public void setBroadcastAddr(String broadcastAddr) {
		this.broadcastAddr = broadcastAddr;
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

	public void setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public Long getMtu() {
		return mtu;
	}

	public void setMtu(Long mtu) {
		this.mtu = mtu;
	}

	public Long getLinkSpeed() {
		return linkSpeed;
	}

	public void setLinkSpeed(Long linkSpeed) {
		this.linkSpeed = linkSpeed;
	}

	public Double getTrafficDown() {
		return trafficDown;
	}

	public void setTrafficDown(Double trafficDown) {
		this.trafficDown = trafficDown;
	}

	public Double getTrafficUp() {
		return trafficUp;
	}

	public void setTrafficUp(Double trafficUp) {
		this.trafficUp = trafficUp;
	}

	public Long getTrafficDroppedDown() {
		return trafficDroppedDown;
	}

	public void setTrafficDroppedDown(Long trafficDroppedDown) {
		this.trafficDroppedDown = trafficDroppedDown;
	}

	public Long getTrafficDroppedUp() {
		return trafficDroppedUp;
	}

	public void setTrafficDroppedUp(Long trafficDroppedUp) {
		this.trafficDroppedUp = trafficDroppedUp;
	}

	public void setTrafficTotalDown(Long trafficTotalDown) {
		this.trafficTotalDown = trafficTotalDown;
	}

	public void setTrafficTotalUp(Long trafficTotalUp) {
		this.trafficTotalUp = trafficTotalUp;
	}

	public void setInboundErrorFreeDroppedCount(Long inboundErrorFreeDroppedCount) {
		this.inboundErrorFreeDroppedCount = inboundErrorFreeDroppedCount;
	}

	public void setInboundErroredDroppedCount(Long inboundErroredDroppedCount) {
		this.inboundErroredDroppedCount = inboundErroredDroppedCount;
	}

	public void setOutboundErrorFreeDroppedCount(Long outboundErrorFreeDroppedCount) {
		this.outboundErrorFreeDroppedCount = outboundErrorFreeDroppedCount;
	}

	public void setOutboundErroredDroppedCount(Long outboundErroredDroppedCount) {
		this.outboundErroredDroppedCount = outboundErroredDroppedCount;
	}

	public void setSublayerPromotedAddressedCount(Long sublayerPromotedAddressedCount) {
		this.sublayerPromotedAddressedCount = sublayerPromotedAddressedCount;
	}

	public void setSublayerPromotedUnaddressedCount(Long sublayerPromotedUnaddressedCount) {
		this.sublayerPromotedUnaddressedCount = sublayerPromotedUnaddressedCount;
	}

	public void setUpperlayerPromotedAddressedCount(Long upperlayerPromotedAddressedCount) {
		this.upperlayerPromotedAddressedCount = upperlayerPromotedAddressedCount;
	}

	public void setUpperlayerPromotedUnaddressedCount(Long upperlayerPromotedUnaddressedCount) {
		this.upperlayerPromotedUnaddressedCount = upperlayerPromotedUnaddressedCount;
	}

	public void setPoePortStatus(String poePortStatus) {
		this.poePortStatus = poePortStatus;
	}

	public void setPoeAbsentCount(Long poeAbsentCount) {
		this.poeAbsentCount = poeAbsentCount;
	}

	public void setPoeDenyCount(Long poeDenyCount) {
		this.poeDenyCount = poeDenyCount;
	}

	public void setPoeInvalidCount(Long poeInvalidCount) {
		this.poeInvalidCount = poeInvalidCount;
	}

	public void setPoeOverloadCount(Long poeOverloadCount) {
		this.poeOverloadCount = poeOverloadCount;
	}

	public void setPoeShortCount(Long poeShortCount) {
		this.poeShortCount = poeShortCount;
	}
}
