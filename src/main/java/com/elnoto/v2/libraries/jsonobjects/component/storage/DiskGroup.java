/*
 * Models a RAID disk group as a Storage node whose members live in the inherited child-component
 * store: its disks, and for a spanned group its spans as nested DiskGroup objects. Both disks and
 * spans are read back by filtering the children by class.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import java.util.Collection;
import java.util.Set;

/**
 * A group of disks in one RAID set (or the spare disks). A spanned group holds its spans as disk
 * groups. Sizes are in bytes.
 */
public class DiskGroup extends Storage {

	private String adapterId;
	private String raidType;
	private Long usableSize;
	private Long unitSize;

	public DiskGroup() {
	}

	/**
	 * @param type the kind of group, e.g. "MEGA_RAID"
	 */
	public DiskGroup(String type) {
		// Goes through the setter inherited from Storage, the only way to reach its private type
		// field.
		setType(type);
	}

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * The RAID level, e.g. "5".
	 */
	public void setRaidType(String raidType) {
		this.raidType = raidType;
	}

	public void setUsableSize(Long usableSize) {
		this.usableSize = usableSize;
	}

	public void setUnitSize(Long unitSize) {
		this.unitSize = unitSize;
	}

	public void addDisk(Disk disk) {
		addComponent(disk);
	}

	/**
	 * The disks of the group, never null.
	 */
	public Set<Disk> getDisks() {
		return getComponentsSubtype(Disk.class, true);
	}

	/**
	 * Replaces the disks of the group.
	 */
	public void setDisks(Collection<Disk> disks) {
		// Only children of class Disk are swapped out; spans added with addDiskGroup stay.
		replaceComponents(Disk.class, disks);
	}

	public void addDiskGroup(DiskGroup diskGroup) {
		addComponent(diskGroup);
	}

	/**
	 * The spans of the group, never null.
	 */
	public Set<DiskGroup> getDiskGroups() {
		return getComponentsSubtype(DiskGroup.class, true);
	}
}
