/*
 * Plain holder of twelve text values that are set through setters and never read inside the class;
 * nothing is validated, and a value stays null until its setter runs.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * The host's operating system as Sigar describes it, with the distribution name.
 */
public class OperatingSystemObj {

	/**
	 * Architecture, endianness and data model are kept as the text given, not parsed into any enum
	 * or number.
	 */
	private String architecture;
	private String cpuEndian;
	private String dataModel;
	private String description;
	private String machine;
	/**
	 * Name, version and the vendor values each have their own setter; none is derived from
	 * another, so each must be set separately.
	 */
	private String name;
	private String patchLevel;
	private String vendor;
	private String vendorCodeName;
	private String vendorName;
	private String vendorVersion;
	private String version;

	public void setArchitecture(String architecture) {
		this.architecture = architecture;
	}

	public void setCpuEndian(String cpuEndian) {
		this.cpuEndian = cpuEndian;
	}

	public void setDataModel(String dataModel) {
		this.dataModel = dataModel;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPatchLevel(String patchLevel) {
		this.patchLevel = patchLevel;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVendorCodeName(String vendorCodeName) {
		this.vendorCodeName = vendorCodeName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public void setVendorVersion(String vendorVersion) {
		this.vendorVersion = vendorVersion;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
