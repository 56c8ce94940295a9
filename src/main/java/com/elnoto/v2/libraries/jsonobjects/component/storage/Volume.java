/*
 * Models a logical drive as a Storage node with adapter and target identifiers, unit size and a
 * dynamic flag. Disk groups and partitions both sit in the inherited child-component store: disk
 * groups are appended one at a time, while partitions are replaced as a whole.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import java.util.Collection;

/**
 * A logical drive, e.g. a RAID virtual drive or a StorStac volume, with the disk groups it is
 * built on and the partitions on it. Sizes are in bytes.
 */
public class Volume extends Storage {

	private String adapterId;
	private String targetId;
	private Long unitSize;
	private Boolean isDynamic;

	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setUnitSize(Long unitSize) {
		this.unitSize = unitSize;
	}

	public void setIsDynamic(Boolean isDynamic) {
		this.isDynamic = isDynamic;
	}

	public void addDiskGroup(DiskGroup diskGroup) {
		addComponent(diskGroup);
	}

	/**
	 * Replaces the partitions on the volume.
	 */
	public void setPartitions(Collection<Partition> partitions) {
		// Replaces Partition children only, so disk groups added earlier survive.
		replaceComponents(Partition.class, partitions);
	}
}
