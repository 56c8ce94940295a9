package com.elnoto.v2.discovery.generic;

import com.google.common.collect.Multimap;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

import java.util.Collection;

/**
 * Disk and partition discovery through smartctl, left to platform subclasses.
 */
public abstract class SmartInfo {

    /**
     * Carries no message or state; the type alone signals the condition.
     */
    public static class SmartctlFileNotExistException extends Exception {
    }


    public abstract Multimap<Disk, Partition> physicalDriveToDiskWithPartitions(Multimap<String, Partition> partitionsListWithPhysicalDrives);


    public abstract Collection<Disk> getSmartAllDisks();

    /**
     * Runs the smartctl command for a drive and parses the output into form of diskMetaData object.
     *
     * @param diskMetaData Data that has the information of drive to be parsed.
     * @return diskMetaData.
     */
    public abstract Disk runSmartctl(Disk diskMetaData, String valueForD);
}
