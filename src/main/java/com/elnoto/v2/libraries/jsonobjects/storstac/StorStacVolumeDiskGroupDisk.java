package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * Block range and sizes are primitive longs; absent values read as zero.
 */
@SuppressWarnings("PublicField")
public class StorStacVolumeDiskGroupDisk {
    public String DiskExtent;
    public long lowBlock;
    public long highBlock;
    public long blockSize;
    public long size;
    public String ID;
    public String State;
}
