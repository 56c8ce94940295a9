/*
 * Describes a host network adapter by device id, maker, driver version and description. Its ports
 * are not held in a field of its own but in the child-component store inherited from Component:
 * addPort puts them in, and getPorts reads them back filtered by class.
 */
package com.elnoto.v2.libraries.jsonobjects.component.network;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * A network adapter of the host; its ports are its components.
 */
public class NIC extends Component {

	private String pnpDeviceId;
	private String manufacturer;
	private String driverVersion;
	private String description;

	public void setPnpDeviceId(String pnpDeviceId) {
		this.pnpDeviceId = pnpDeviceId;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addPort(Port port) {
		addComponent(port);
	}

	/**
	 * The ports of the adapter, never null.
	 */
	public Collection<Port> getPorts() {
		return getComponentsSubtype(Port.class, true);
	}
}
