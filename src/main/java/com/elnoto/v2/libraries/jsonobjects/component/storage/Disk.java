/*
 * Extends the Storage fields (type, status, size) with where a disk sits, as slot, enclosure and
 * address text, and with a description; these four have setters only.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

/**
 * A disk, e.g. a physical drive of a RAID controller or of a StorStac appliance.
 */
public class Disk extends Storage {

	private String slot;
	private String enclosure;
	private String address;
	private String description;

	public void setSlot(String slot) {
		this.slot = slot;
	}

	public void setEnclosure(String enclosure) {
		this.enclosure = enclosure;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
