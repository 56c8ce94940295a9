/*
 * Holds the names and version of a device management system and gathers its Windows services. The
 * service list is transient, so default Java serialization leaves it out, and addDmsServices
 * builds it on first use.
 */
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A device management system found on the host: a video management system (Vms) or an access
 * control management system (Acms). Its services are collected into a list first and become
 * child components when the record is prepared for JSON.
 */
public class Dms extends Component {
	private String vmsNameFromAgent;
	private String vmsNameFromDms;
	private String versionString;
	private transient List<WindowsServiceItem> dmsServices;

	public void setDmsNameFromAgent(String dmsNameFromAgent) {
		this.vmsNameFromAgent = dmsNameFromAgent;
	}

	public void setDmsNameFromDms(String dmsNameFromDms) {
		this.vmsNameFromDms = dmsNameFromDms;
	}

	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}

	/** Adds services to the service list; a null list adds nothing. */
	public void addDmsServices(List<WindowsServiceItem> services) {
		if (services == null) {
			return;
		}
		if (dmsServices == null) {
			dmsServices = new ArrayList<>();
		}
		// Copies the elements rather than the list, so later changes to the argument do not show
		// here; duplicates are kept, in call order.
		dmsServices.addAll(services);
	}

	/** The services added with addDmsServices, or null when none were added. */
	public List<WindowsServiceItem> getDmsServices() {
		// Returns the live list, so callers can change it.
		return dmsServices;
	}
}
