/*
 * Describes one extent of a volume on a disk group: its block range from lowBlock to highBlock,
 * block size, state and column, and the disks involved.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * The part of a disk group that a StorStac volume uses, with its disks. Block numbers and sizes
 * read zero when unset.
 */
@SuppressWarnings("PublicField")
public class StorStacVolumeDiskGroup {
	public String Extent;
	public long lowBlock;
	public long highBlock;
	public long blockSize;
	public String state;
	public long adminOffline;
	public long ColumnNumber;
	public long size;
	public List<StorStacVolumeDiskGroupDisk> disks;
}
