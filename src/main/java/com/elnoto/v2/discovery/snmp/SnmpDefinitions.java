/*
 * Holds the SNMP version choice used when probing a switch.
 */
package com.elnoto.v2.discovery.snmp;

/**
 * Constants shared by the SNMP probes.
 */
public class SnmpDefinitions {

	/** The SNMP version a switch is probed with. */
	public enum ProbeType {
		SNMPv2, SNMPv3
	}
}
