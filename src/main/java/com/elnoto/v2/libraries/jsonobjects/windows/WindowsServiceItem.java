/*
 * Carries one monitored service as a component: its names, its state text, its process id as text
 * and the critical flag.
 */
package com.elnoto.v2.libraries.jsonobjects.windows;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A service (or, on Linux, a process standing in for one) that a management system runs, with its
 * state, e.g. RUNNING, STOPPED or NOT INSTALLED, and whether losing it should raise an alert.
 */
public class WindowsServiceItem extends Component {

	private String serviceName;
	private String displayName;
	private String serviceState;
	private String pid;
	private Boolean isCritical;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getServiceState() {
		return serviceState;
	}

	public void setServiceState(String serviceState) {
		this.serviceState = serviceState;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * Null when never set.
	 */
	public Boolean isCritical() {
		// Returns the boxed field directly, so a caller that unboxes it, as in if
		// (item.isCritical()), gets a NullPointerException while the flag is unset.
		return isCritical;
	}

	public void setIsCritical(boolean isCritical) {
		// Takes a primitive, so once called the flag can't be reset to null.
		this.isCritical = isCritical;
	}
}
