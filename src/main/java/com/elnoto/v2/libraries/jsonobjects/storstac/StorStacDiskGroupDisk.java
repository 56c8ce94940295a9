package com.elnoto.v2.libraries.jsonobjects.storstac;

/**
 * Block numbers and sizes are primitive longs, so missing values read as zero.
 */
@SuppressWarnings("PublicField")
public class StorStacDiskGroupDisk {
    public String Extent;
    public long lowBlock;
    public long highBlock;
    public long blockSize;
    public String state;
    public long adminOffline;
    public long ColumnNumber;
    public long size;
    public String DiskInfoID;
    public long raid6Position;
    public String lastFailedDisk;
    public long diskInfoPhysicalSize;
}
