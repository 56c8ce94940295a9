/*
 * Each call opens its own snmp4j session on a fresh UDP transport and closes it in a finally, so
 * no session or socket outlives the call. send backs checkUp and getSnmpDetails with one GET or
 * GETNEXT. walk backs getSnmpWalk and getSubTree through TreeUtils with GETNEXT or GETBULK PDUs.
 * open and createTarget both branch on Snmpv3Request, so the message model always matches the
 * target's version.
 */
package com.elnoto.v2.discovery.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * SNMP GET, GETNEXT and walks over UDP with snmp4j. A Snmpv3Request is sent as SNMP v3, any other
 * request as v2c. Walk results are lines "oid = value" (VariableBinding.toString(), the OID without
 * a leading dot); a walk that gets no answer gives an empty list, never null.
 */
@ApplicationScoped
@Default
public class SnmpService {

	private static final Logger log = Logger.getLogger(SnmpService.class);

	private static final int DEFAULT_PORT = 161;
	private static final String DEFAULT_COMMUNITY = "public";
	/**
	 * Per attempt; with RETRIES at 1 an agent that never answers costs about 2 s per request.
	 */
	private static final long TIMEOUT_MS = 1000;
	private static final int RETRIES = 1;

	/**
	 * Asks for the first binding after the request's OID (GETNEXT). Returns null when the agent does
	 * not answer, answers with an error or report, or has nothing more inside the OID's subtree.
	 */
	public VariableBinding checkUp(Snmpv2Request request) throws IOException {
		VariableBinding vb = send(request, PDU.GETNEXT);
		if (vb == null || vb.isException() || !vb.getOid().startsWith(toOid(request.OID))) {
			return null;
		}
		return vb;
	}

	/**
	 * Reads the value of the request's OID (GET). Returns null when the agent does not answer or
	 * has no such object or instance.
	 */
	public Variable getSnmpDetails(Snmpv2Request request) throws IOException {
		VariableBinding vb = send(request, PDU.GET);
		// isException is true for noSuchObject and noSuchInstance, which arrive inside an
		// otherwise successful response.
		if (vb == null || vb.isException()) {
			return null;
		}
		return vb.getVariable();
	}

	/**
	 * Walks the subtree under the request's OID with GETNEXT requests.
	 */
	public List<String> getSnmpWalk(Snmpv2Request request) {
		return walk(request, PDU.GETNEXT);
	}

	/**
	 * Reads the subtree under the request's OID with GETBULK requests.
	 */
	public List<String> getSubTree(Snmpv2Request request) {
		return walk(request, PDU.GETBULK);
	}

	private List<String> walk(Snmpv2Request request, int pduType) {
		// Partial results are kept: an error event is skipped, and an exception midway returns the
		// lines gathered so far.
		List<String> lines = new ArrayList<>();
		Snmp snmp = null;
		try {
			snmp = open(request);
			TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(pduType));
			// getSubtree blocks until the walk ends and returns every response event; it stops at
			// the first OID outside the subtree.
			List<TreeEvent> events = treeUtils.getSubtree(createTarget(request), toOid(request.OID));
			for (TreeEvent event : events) {
				if (event == null) {
					continue;
				}
				if (event.isError()) {
					log.debug("SNMP walk of " + describe(request) + " stopped: " + event.getErrorMessage());
					continue;
				}
				VariableBinding[] vbs = event.getVariableBindings();
				if (vbs != null) {
					for (VariableBinding vb : vbs) {
						if (vb != null) {
							lines.add(vb.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("SNMP walk of " + describe(request) + " failed", e);
		} finally {
			// Reached even when open threw; close ignores the null session.
			close(snmp);
		}
		return lines;
	}

	/** Sends one PDU of the given type and returns the first binding of a proper response, or null. */
	private VariableBinding send(Snmpv2Request request, int pduType) throws IOException {
		// open is outside the try, so an IOException from it reaches the caller with nothing left
		// to close.
		Snmp snmp = open(request);
		try {
			Target target = createTarget(request);
			PDU pdu = new DefaultPDUFactory(pduType).createPDU(target);
			pdu.add(new VariableBinding(toOid(request.OID)));
			ResponseEvent event = snmp.send(pdu, target);
			PDU response = event == null ? null : event.getResponse();
			// A null response means no answer arrived within the timeout and retries.
			if (response == null) {
				log.debug("No SNMP answer from " + describe(request));
				return null;
			}
			// A REPORT (what a v3 agent sends, for example, for an unknown user), an error status
			// or an empty binding list all give null.
			if (response.getType() == PDU.REPORT || response.getErrorStatus() != PDU.noError
					|| response.size() == 0) {
				log.debug("SNMP error from " + describe(request) + ": " + response);
				return null;
			}
			// Only one OID is sent, so only the first binding is read.
			return response.get(0);
		} finally {
			close(snmp);
		}
	}

	/** A listening Snmp session of its own for one request: v2c, plus v3 with the request's user. */
	private Snmp open(Snmpv2Request request) throws IOException {
		// The dispatcher is built per call, so a v3 USM and engine ID are never shared between
		// requests.
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv2c());
		if (request instanceof Snmpv3Request) {
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			OctetString user = userName(request);
			// The user has no authentication or privacy protocol and no keys, which matches the
			// NOAUTH_NOPRIV level set in createTarget.
			usm.addUser(user, new UsmUser(user, null, null, null, null));
			SecurityModels models = new SecurityModels();
			models.addSecurityModel(usm);
			MPv3 mpv3 = new MPv3(usm.getLocalEngineID().getValue());
			mpv3.setSecurityModels(models);
			dispatcher.addMessageProcessingModel(mpv3);
		}
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
		// listen() must run before send, because it starts the UDP transport that receives the
		// responses.
		snmp.listen();
		return snmp;
	}

	private Target createTarget(Snmpv2Request request) {
		Target target;
		if (request instanceof Snmpv3Request) {
			UserTarget userTarget = new UserTarget();
			userTarget.setVersion(SnmpConstants.version3);
			userTarget.setSecurityName(userName(request));
			userTarget.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
			target = userTarget;
		} else {
			CommunityTarget communityTarget = new CommunityTarget();
			communityTarget.setVersion(SnmpConstants.version2c);
			communityTarget.setCommunity(new OctetString(request.community == null ? DEFAULT_COMMUNITY : request.community));
			target = communityTarget;
		}
		// The same address and port rule applies to both versions; a null port uses 161.
		target.setAddress(new UdpAddress(request.ipAddress, request.port == null ? DEFAULT_PORT : request.port));
		target.setTimeout(TIMEOUT_MS);
		target.setRetries(RETRIES);
		return target;
	}

	private static OctetString userName(Snmpv2Request request) {
		// A null community becomes an empty user name.
		return new OctetString(request.community == null ? "" : request.community);
	}

	/** Parses an OID written with or without a leading dot. */
	static OID toOid(String oid) {
		String text = oid.trim();
		return new OID(text.startsWith(".") ? text.substring(1) : text);
	}

	private static String describe(Snmpv2Request request) {
		// A null port is printed as "null", not as 161.
		return (request.ipAddress == null ? null : request.ipAddress.getHostAddress()) + ":" + request.port + " " + request.OID;
	}

	private static void close(Snmp snmp) {
		if (snmp != null) {
			try {
				// A failed close is only logged, so it never hides the result or exception of the
				// call.
				snmp.close();
			} catch (IOException e) {
				log.debug("Closing SNMP session failed", e);
			}
		}
	}
}
