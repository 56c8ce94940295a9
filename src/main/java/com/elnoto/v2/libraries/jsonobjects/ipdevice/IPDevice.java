/*
 * Carries what the agent learns about one network device for JSON transfer. The IP address doubles
 * as the component identifier, and setIpAddr keeps the two in step. Lists, sets and maps are
 * created on the first addition and stay null otherwise, and the event list also reads back as
 * null when it is empty. The stats object is a child component, created on demand by getStatsObj.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import com.elnoto.libraries.jsonobjects.TcpAndUdpStreamData;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.Component;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;

/**
 * A device on the network watched by the agent (camera, access control panel, IoT device),
 * identified by its IP address.
 */
public class IPDevice extends Component {
	private InetAddress ipAddr;
	private String macAddr;
	private String firmwareVersion;
	private Integer number;
	private Boolean online;
	private Boolean isPingable;
	private Double latency;
	private String latencyHostName;
	private String latencyHostSerialNumber;
	/**
	 * Insertion-ordered, so methods come back in first-report order.
	 */
	private Set<String> detectMethods;
	private List<Events> events;
	private List<TcpAndUdpStreamData> tcpUdpStreamData;
	private Integer snmpPort;
	/** Not sent: the community is a credential. */
	private transient String snmpReadCommunity;
	private Map<String, String> properties;

	/**
	 * A device identified by its address; a null address leaves it without identifier.
	 */
	public IPDevice(InetAddress ipAddr) {
		setIpAddr(ipAddr);
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	/** Sets the address and makes its text form the identifier. */
	public void setIpAddr(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
		// Clearing the address also clears the identifier.
		setIdentifier(ipAddr == null ? null : ipAddr.getHostAddress());
	}

	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	/** Whether the device is online, or null when it was not determined. */
	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public Boolean isPingable() {
		return isPingable;
	}

	public void setIsPingable(Boolean isPingable) {
		this.isPingable = isPingable;
	}

	/**
	 * Sets the round trip time to the device, measured from the named agent host.
	 */
	public void setLatency(Double latency, String hostName, String hostSerialNumber) {
		this.latency = latency;
		this.latencyHostName = hostName;
		this.latencyHostSerialNumber = hostSerialNumber;
	}

	/** Records how the device was found or answered, e.g. "VMS" or "SNMPREPLY"; each once. */
	public void addDetectMethods(String detectMethod) {
		if (detectMethods == null) {
			detectMethods = new LinkedHashSet<>();
		}
		detectMethods.add(detectMethod);
	}

	/**
	 * The events of the device, or null when it has none (the fast poll alerts on a non-null
	 * value).
	 */
	public Collection<Events> getEvents() {
		// An empty list is reported as null too, so callers need only a null check.
		return events == null || events.isEmpty() ? null : events;
	}

	/** Adds the events; a null collection adds nothing. */
	public void addAllEvents(Collection<Events> newEvents) {
		// An empty collection is ignored as well, so events stays null rather than becoming an
		// empty list.
		if (newEvents == null || newEvents.isEmpty()) {
			return;
		}
		if (events == null) {
			events = new ArrayList<>();
		}
		events.addAll(newEvents);
	}

	public void clearEvents() {
		// Drops the list itself, not just its contents, so getEvents gives null and the next add
		// starts a new list.
		events = null;
	}

	public void addTcpUdpStreamData(TcpAndUdpStreamData data) {
		if (tcpUdpStreamData == null) {
			tcpUdpStreamData = new ArrayList<>();
		}
		// No null or duplicate check; every entry is kept in call order.
		tcpUdpStreamData.add(data);
	}

	public Integer getSnmpPort() {
		return snmpPort;
	}

	public String getSnmpReadCommunity() {
		return snmpReadCommunity;
	}

	/** Sets the SNMP port and read community configured for the device. */
	protected void setSnmpSettings(Integer snmpPort, String snmpReadCommunity) {
		this.snmpPort = snmpPort;
		this.snmpReadCommunity = snmpReadCommunity;
	}

	/** Adds a named text property of the device; a later value for the same name replaces it. */
	public void addProperty(String name, String value) {
		if (properties == null) {
			// A TreeMap keeps properties sorted by name; a null name throws NullPointerException
			// under natural ordering.
			properties = new TreeMap<>();
		}
		properties.put(name, value);
	}

	/**
	 * The stats component of the device, added on first use.
	 */
	public IPDeviceStats getStatsObj() {
		// Looks for an existing stats child first, so repeated calls return the same object and
		// only the first call adds one.
		IPDeviceStats stats = getComponentSubtype(IPDeviceStats.class);
		if (stats == null) {
			stats = new IPDeviceStats();
			addComponent(stats);
		}
		return stats;
	}
}
