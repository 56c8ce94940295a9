/*
 * Describes one switch and builds SNMP requests for it. The address given to the one-argument
 * constructor or to setIpAddress also becomes the component identifier. getSnmpRequest copies
 * address, port and community into a new Snmpv2Request, so those three should be set before
 * requests are built.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.snmp.SnmpDefinitions;
import com.elnoto.v2.discovery.snmp.Snmpv2Request;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * A network switch read over SNMP, identified by its IP address. Its ports are its components.
 */
public class SwitchSNMPItem extends Component {

	private InetAddress ipAddress;
	private MacAddress macAddress;
	private Integer snmpPort;
	/** Not sent: the community is a credential. */
	private transient String snmpReadCommunity;
	private SnmpDefinitions.ProbeType probeType;
	private String authProtocol;
	private String privacyProtocol;
	/**
	 * setIsReachable takes a primitive, so once set this cannot return to null; null means
	 * reachability was never set.
	 */
	private Boolean isReachable;
	private String manufacturer;
	private String description;
	private String serialNumber;
	/**
	 * setUptime takes a primitive, so uptime stays null only when it was never set.
	 */
	private Long uptime;
	private Double latency;
	private String poeMainOperationStatus;
	/**
	 * Power values are stored as given; nothing compares the consumption with the maximum.
	 */
	private Long maxAvailablePower;
	private Long powerConsumption;
	/**
	 * Set through primitive double setters, so null means never set, and 0.0 is a value that was
	 * given.
	 */
	private Double trafficDown;
	private Double trafficUp;
	/**
	 * Created on the first propertyMissing call, so it stays null, not empty, when propertyMissing
	 * was never called.
	 */
	private Map<String, String> properties;

	public SwitchSNMPItem() {
	}

	public SwitchSNMPItem(InetAddress ipAddress) {
		setIpAddress(ipAddress);
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	/** Sets the address and makes its text form the identifier. */
	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
		// The identifier follows the address: it becomes the getHostAddress text, and a null
		// address clears the identifier too, so changing the address changes the switch's
		// identity.
		setIdentifier(ipAddress == null ? null : ipAddress.getHostAddress());
	}

	public MacAddress getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(MacAddress macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Null clears the MAC; text that is not a MAC address throws MacAddress.InvalidMacAddressFormat.
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress == null ? null : new MacAddress(macAddress);
	}

	public Integer getSnmpPort() {
		return snmpPort;
	}

	public void setSnmpPort(Integer snmpPort) {
		this.snmpPort = snmpPort;
	}

	public String getSnmpReadCommunity() {
		return snmpReadCommunity;
	}

	public void setSnmpReadCommunity(String snmpReadCommunity) {
		this.snmpReadCommunity = snmpReadCommunity;
	}

	public SnmpDefinitions.ProbeType getProbeType() {
		return probeType;
	}

	public void setProbeType(SnmpDefinitions.ProbeType probeType) {
		this.probeType = probeType;
	}

	public void setAuthProtocol(String authProtocol) {
		this.authProtocol = authProtocol;
	}

	public void setPrivacyProtocol(String privacyProtocol) {
		this.privacyProtocol = privacyProtocol;
	}

	/**
	 * An SNMP request of the OID at this switch's address, port and read community.
	 */
	public Snmpv2Request getSnmpRequest(String oid) {
		Snmpv2Request request = new Snmpv2Request();
		// Values are copied when the request is built, so changing the port or community
		// afterwards does not affect requests made earlier.
		request.ipAddress = ipAddress;
		request.port = snmpPort;
		request.community = snmpReadCommunity;
		request.OID = oid;
		return request;
	}

	/**
	 * Keeps an SNMP value that is not a number as a named property; a later value for the same
	 * name replaces it.
	 */
	public void propertyMissing(String name, String value) {
		if (properties == null) {
			// A TreeMap keeps the properties sorted by name, so their order does not depend on the
			// order in which the SNMP values arrived.
			properties = new TreeMap<>();
		}
		properties.put(name, value);
	}

	public void setIsReachable(boolean isReachable) {
		this.isReachable = isReachable;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** Seconds since the switch started. */
	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	/** Round trip time in seconds, -1 when the switch did not answer a ping. */
	public void setLatency(Double latency) {
		this.latency = latency;
	}

	public void setPoeMainOperationStatus(String poeMainOperationStatus) {
		this.poeMainOperationStatus = poeMainOperationStatus;
	}

	public void setMaxAvailablePower(Long maxAvailablePower) {
		this.maxAvailablePower = maxAvailablePower;
	}

	public void setPowerConsumption(Long powerConsumption) {
		this.powerConsumption = powerConsumption;
	}

	public void setTrafficDown(double trafficDown) {
		this.trafficDown = trafficDown;
	}

	public void setTrafficUp(double trafficUp) {
		this.trafficUp = trafficUp;
	}
}
