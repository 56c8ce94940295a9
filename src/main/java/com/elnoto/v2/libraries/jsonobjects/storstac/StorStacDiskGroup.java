/*
 * Holds one disk group of the storage appliance in public fields that are set directly, with its
 * member disks in DiskGroupDisks. Field types follow no single pattern: StripeSize and
 * NumberOfRaid0Elements are text while NumberOfRaid6Elements is a long. TotalSize is a double next
 * to the long DgPhysicalSize and DgUsableSize, and the three percentages are floats.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * One disk group of a StorStac appliance as its diskgroup listing shows it. Sizes are in the
 * appliance's units (KB); numbers parsed from the listing are primitives and read zero when unset.
 */
@SuppressWarnings("PublicField")
public class StorStacDiskGroup {
	public long DiskGroupID;
	public String Name;
	public String Type;
	public double TotalSize;
	public long BlockSize;
	public String Policy;
	public String AssignedController;
	public String AlertState;
	public long Alerts;
	public String StripeSize;
	public long NumDisks;
	public String NumberOfRaid0Elements;
	public long DgPhysicalSize;
	public long DgUsableSize;
	public String Attaching;
	public String SwitchingMode;
	public String state;
	public long NumberOfRaid6Elements;
	public long Raid6ElementSize;
	public String UseLog;
	public String WritePolicy;
	public float RebuildPercentage;
	public String Initialization;
	public float InitializationPercentage;
	public String ParityScan;
	public float ParityScanPercentage;
	public String FixParity;
	public long GenerationNumber;
	public String failedCondition;
	public long timestampFailed;
	public long CacheSize;
	public List<StorStacDiskGroupDisk> DiskGroupDisks;
}
