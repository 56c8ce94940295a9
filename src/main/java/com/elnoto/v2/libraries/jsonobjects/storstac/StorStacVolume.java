/*
 * Holds one volume of the storage appliance as public fields, with the disk-group extents it
 * occupies in diskgroups and its targets in initiators. Primitive counts such as Alerts,
 * NumSnapshots, NumClones and Load read 0 until set, so a zero can't be told apart from a missing
 * value.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * One volume of a StorStac appliance, with the disk groups it spans and the initiators that
 * reach it. TotalSize is kept as the listing's text.
 */
@SuppressWarnings("PublicField")
public class StorStacVolume {
	public String volumeID;
	public String Name;
	public String Type;
	public String TotalSize;
	public long BlockSize;
	public String DataState;
	public String Policy;
	public String AssignedController;
	public String AlertState;
	public long Alerts;
	public long NumSnapshots;
	public long NumClones;
	public String permission;
	public String ReplicaType;
	public String ScsiDeviceIdentifier;
	public String anySessionOpen;
	public String state;
	public String Placement;
	public String DiskGroupRedundant;
	public String OverProvisionPercentage;
	public long Load;
	public String AutoAssign;
	public String Partition;
	public String TwoDiskFaultTolerant;
	public List<StorStacVolumeDiskGroup> diskgroups;
	public List<StorStacVolumeInitiator> initiators;
}
