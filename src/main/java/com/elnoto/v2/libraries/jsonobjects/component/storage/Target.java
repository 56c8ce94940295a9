/*
 * Describes an iSCSI target by its status and a list of network connections built on first access;
 * each Connection is a bare holder of address text and port number, with public fields and no
 * checks.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An iSCSI target the host or an appliance serves or uses, with the volumes it exposes
 * (referenced by identifier) and its network connections.
 */
public class Target extends Component {

	private String status;
	private Collection<Connection> connections;

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The connections of the target, never null.
	 */
	public Collection<Connection> getConnections() {
		if (connections == null) {
			connections = new ArrayList<>();
		}
		// Returns the live list; callers add connections by adding to it.
		return connections;
	}

	/**
	 * One network connection of a target: the target's address and TCP port.
	 */
	public static class Connection {
		public String targetIp;
		public Integer targetPort;
	}
}
