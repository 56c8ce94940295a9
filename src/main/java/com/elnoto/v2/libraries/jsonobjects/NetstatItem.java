/*
 * Stores one connection row. The two combined setters split netstat's address-and-port text into
 * an InetAddress and a port through parseAddress and parsePort, which both cut at the last colon.
 * A part that does not parse becomes null instead of throwing, so a row with a wildcard or odd
 * column is still kept.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;

/**
 * One netstat row: protocol, state, owning process, the host's end (local address and port) and
 * the network device's end (foreign address and port).
 */
public class NetstatItem {

	private String protocol;
	private String state;
	private String processName;
	private Long PID;
	private InetAddress hostIp;
	private Long hostPort;
	private InetAddress netDevIp;
	private Long netDevPort;

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public Long getPID() {
		return PID;
	}

	public void setPID(Long PID) {
		this.PID = PID;
	}

	public InetAddress getHostIp() {
		return hostIp;
	}

	public Long getHostPort() {
		return hostPort;
	}

	public InetAddress getNetDevIp() {
		return netDevIp;
	}

	public Long getNetDevPort() {
		return netDevPort;
	}

	/**
	 * Takes netstat's local column, e.g. "10.0.0.5:3260", "::1:631" or "[fe80::1%4]:5355".
	 */
	public void setLocalAddressAndPort(String addressAndPort) {
		hostIp = parseAddress(addressAndPort);
		hostPort = parsePort(addressAndPort);
	}

	/**
	 * Takes netstat's foreign column, in the same forms as the local one.
	 */
	public void setForeignAddressAndPort(String addressAndPort) {
		netDevIp = parseAddress(addressAndPort);
		netDevPort = parsePort(addressAndPort);
	}

	/**
	 * The part before the last colon, without brackets or a zone index, as an address; null when it
	 * is not a numeric address (e.g. "*").
	 */
	static InetAddress parseAddress(String addressAndPort) {
		if (addressAndPort == null || addressAndPort.lastIndexOf(':') < 0) {
			return null;
		}
		// Cutting at the last colon leaves IPv6 colons in the address: "::1:631" gives "::1" here
		// and the port 631 in parsePort.
		String address = addressAndPort.substring(0, addressAndPort.lastIndexOf(':')).trim();
		if (address.startsWith("[") && address.endsWith("]")) {
			address = address.substring(1, address.length() - 1);
		}
		// The zone index is cut off before parsing, so "fe80::1%4" becomes "fe80::1" and the scope
		// is not kept.
		if (address.indexOf('%') >= 0) {
			address = address.substring(0, address.indexOf('%'));
		}
		try {
			// forString parses literal addresses only and does no DNS lookup; text such as "*"
			// throws IllegalArgumentException, which becomes null here.
			return InetAddresses.forString(address);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The part after the last colon as a port; null when it is not a number (e.g. "*").
	 */
	static Long parsePort(String addressAndPort) {
		if (addressAndPort == null || addressAndPort.lastIndexOf(':') < 0) {
			return null;
		}
		try {
			return Long.parseLong(addressAndPort.substring(addressAndPort.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
