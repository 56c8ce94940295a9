/*
 * Plain holder for one forwarding-table entry of a switch. All fields are public and set directly,
 * with no checks.
 */
package com.elnoto.v2.discovery.snmp;

import java.net.InetAddress;

/**
 * One MAC address seen in a switch's forwarding table, with the VLAN it was read under and the
 * bridge port, interface index and interface name it is matched to.
 */
public class SnmpPortDataItem {

	/**
	 * Address of the switch whose table the entry was read from.
	 */
	public InetAddress switchIP;
	/** The MAC as hex octets separated by colons. */
	public String hexMac;
	/** The MAC as six dotted decimal OID arcs, the index of the bridge tables. */
	public String intMac;
	public String vlan;
	public String bridgePort;
	public Integer ifPort;
	public String ifPortName;
}
