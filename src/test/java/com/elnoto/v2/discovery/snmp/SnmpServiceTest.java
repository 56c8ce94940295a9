/*
 * Runs SnmpService against an in-process SNMP agent on a loopback port chosen by the system, whose
 * answers come from a sorted map of OIDs. A GET gets the exact entry or noSuchObject. Any other
 * request type gets the next higher OID or endOfMibView, which is enough for the service's walks
 * and for checkUp. Each test builds an Snmpv2Request with address, port, community and OID. The
 * agent is started once for the class and closed after all tests.
 */
package com.elnoto.v2.discovery.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SnmpService against a small in-process agent on 127.0.0.1 answering GET and GETNEXT from a map,
 * and against a port where nothing answers.
 */
public class SnmpServiceTest {

	/**
	 * Sorted by OID, so higherEntry gives the successor a GETNEXT needs. 1.3.6.1.2.1.2.2.1.7.2
	 * follows the two .6 rows and so marks where that subtree ends.
	 */
	private static final TreeMap<OID, Variable> MIB = new TreeMap<>();
	private static Snmp agent;
	private static int agentPort;
	/**
	 * Shared by the tests; each call opens its own request against the agent or the silent port.
	 */
	private final SnmpService service = new SnmpService();

	@BeforeClass
	public static void startAgent() throws Exception {
		MIB.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("switch-1"));
		MIB.put(new OID("1.3.6.1.2.1.2.2.1.6.2"), OctetString.fromHexString("00:1a:2b:3c:4d:5e"));
		MIB.put(new OID("1.3.6.1.2.1.2.2.1.6.3"), OctetString.fromHexString("00:1a:2b:3c:4d:5f"));
		MIB.put(new OID("1.3.6.1.2.1.2.2.1.7.2"), new Integer32(1));
		// Port 0 lets the system pick a free port, which is read back once the agent listens.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		agent = new Snmp(transport);
		agent.addCommandResponder(event -> {
			PDU request = event.getPDU();
			PDU response = new PDU();
			response.setType(PDU.RESPONSE);
			// The response must carry the request's ID, or the requester cannot match it to its
			// request.
			response.setRequestID(request.getRequestID());
			for (VariableBinding vb : request.getVariableBindings()) {
				// Every type other than GET is answered like a GETNEXT, with one successor per
				// binding.
				if (request.getType() == PDU.GET) {
					Variable value = MIB.get(vb.getOid());
					response.add(new VariableBinding(vb.getOid(), value == null ? Null.noSuchObject : value));
				} else {
					// Example: asking after .6.3 returns .7.2, while after .7.2 nothing is higher,
					// so endOfMibView comes back under the OID that was asked for.
					Map.Entry<OID, Variable> next = MIB.higherEntry(vb.getOid());
					response.add(next == null ? new VariableBinding(vb.getOid(), Null.endOfMibView)
							: new VariableBinding(next.getKey(), next.getValue()));
				}
			}
			try {
				event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
						event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
						event.getStateReference(), new StatusInformation());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Marks the request as handled so snmp4j does not pass it on to other responders.
			event.setProcessed(true);
		});
		agent.listen();
		// The port every request to the agent below must target.
		agentPort = transport.getListenAddress().getPort();
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		agent.close();
	}

	private static Snmpv2Request request(int port, String oid) throws Exception {
		Snmpv2Request request = new Snmpv2Request();
		request.setIpAddress(InetAddress.getByName("127.0.0.1"));
		request.setPort(port);
		request.setCommunity("public");
		request.setOID(oid);
		return request;
	}

	/** Lines are "oid = value" without a leading dot, MACs as hex octets, and the walk stops at the subtree's end. */
	@Test
	public void walkGivesTheSubtreeAsOidEqualsValueLines() throws Exception {
		assertEquals(Arrays.asList("1.3.6.1.2.1.2.2.1.6.2 = 00:1a:2b:3c:4d:5e", "1.3.6.1.2.1.2.2.1.6.3 = 00:1a:2b:3c:4d:5f"),
				service.getSnmpWalk(request(agentPort, ".1.3.6.1.2.1.2.2.1.6")));
		// A leading dot on the OID makes no difference to the walk.
		assertEquals(service.getSnmpWalk(request(agentPort, "1.3.6.1.2.1.2.2.1.6")),
				service.getSnmpWalk(request(agentPort, ".1.3.6.1.2.1.2.2.1.6")));
	}

	/** checkUp gives the first row under the OID, and null when the OID's subtree is empty. */
	@Test
	public void checkUpTakesTheFirstRowInsideTheSubtree() throws Exception {
		assertEquals("1.3.6.1.2.1.2.2.1.6.2 = 00:1a:2b:3c:4d:5e", service.checkUp(request(agentPort, ".1.3.6.1.2.1.2.2.1.6")).toString());
		// Nothing lies under .5, so the first successor, .6.2, is outside the subtree and null
		// comes back.
		assertNull(service.checkUp(request(agentPort, ".1.3.6.1.2.1.2.2.1.5")));
		// After .7.2 the agent answers endOfMibView, so a leaf with no rows under it also gives
		// null.
		assertNull(service.checkUp(request(agentPort, "1.3.6.1.2.1.2.2.1.7.2")));
	}

	/** A GET gives the value, or null for an object the agent does not have. */
	@Test
	public void getSnmpDetailsGivesNullForAMissingObject() throws Exception {
		assertEquals("switch-1", service.getSnmpDetails(request(agentPort, "1.3.6.1.2.1.1.5.0")).toString());
		// 1.3.6.1.2.1.1.6.0 is not in the map, so the agent answers noSuchObject and the service
		// gives null.
		assertNull(service.getSnmpDetails(request(agentPort, "1.3.6.1.2.1.1.6.0")));
	}

	/** Where nothing answers, walks give empty lists (never null) and single requests null. */
	@Test
	public void noAnswerGivesEmptyListsAndNull() throws Exception {
		int port;
		// Binding and then closing a socket gives a loopback port that nothing listens on once it
		// is closed, so requests sent there get no answer.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		List<String> walk = service.getSnmpWalk(request(port, "1.3.6.1.2.1.2.2.1.6"));
		assertNotNull(walk);
		assertTrue(walk.isEmpty());
		assertTrue(service.getSubTree(request(port, "1.3.6.1.2.1.31.1.1.1.1")).isEmpty());
		assertNull(service.checkUp(request(port, "1.3.6.1.2.1.2.2.1.6")));
		assertNull(service.getSnmpDetails(request(port, "1.3.6.1.2.1.1.5.0")));
	}
}
