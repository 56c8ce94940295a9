package com.elnoto.v2.libraries.jsonobjects.storstac;

public class StorStacDisk {
    /**
     * This suppression applies to ID; the blank line below does not detach it.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})

    public String ID;
    public String Name;
    public String Oper;
    public String Admin;
    public String State;
    public String Alerts;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String Blink;

    /**
     * Primitive fields default to zero, so a zero value cannot be told apart from a missing one.
     */
    public long Capacity;
    public long UsableCapacity;
    public String DeviceName;
    public long DeviceID;
    public String Enclosure;
    public String PoolName;
    public int DiskLocation;

    public String Vendor;
    public String Model;
    public String FirmwareVersion;
    public String DiskName;
    public String AssignedController;
    public String Spinning;
    public String MgmtVolume;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public String DiskErasing;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public long LastErasedByte;
    public float ErasingPercentage;
}
