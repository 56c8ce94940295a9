/*
 * Turns a received snmp4j PDU into a plain record by copying the sender text, the PDU type name
 * and every variable binding as a dotted OID with its value text.
 */
package com.elnoto.v2.libraries.jsonobjects.snmp;

import com.elnoto.libraries.utils.DateUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.smi.VariableBinding;

/**
 * A received SNMP trap or notification: who sent it, the PDU type, its variable bindings (OID to
 * value text, in the order received) and when it was received.
 */
public class SnmpTrap {

	private String peerAddress;
	private String type;
	private Map<String, String> variables = new LinkedHashMap<>();
	private String timeStamp;

	/**
	 * @param pdu the received PDU
	 * @param peerAddress the sender, e.g. "127.0.0.1/50123"
	 */
	public SnmpTrap(PDU pdu, String peerAddress) {
		this.peerAddress = peerAddress;
		this.type = PDU.getTypeString(pdu.getType());
		for (VariableBinding vb : pdu.getVariableBindings()) {
			// A repeated OID overwrites the earlier value but keeps its first position in the map.
			variables.put(vb.getOid().toDottedString(), vb.getVariable().toString());
		}
		// The time this object was built, not a time carried in the PDU.
		this.timeStamp = DateUtils.getDate();
	}
}
