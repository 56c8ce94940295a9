/*
 * Linux SMART/storage bean, application-scoped; mapping drives to partitions, listing all disks
 * and running smartctl for one disk each return null here.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.google.common.collect.Multimap;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.SmartInfo;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;

import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux @Default @ApplicationScoped
public class SmartInfoLinux extends SmartInfo {

    /**
     * Ignores the partition multimap it is given and returns null, so callers must handle a null
     * map rather than an empty one.
     */
    @Override
    public Multimap<Disk, Partition> physicalDriveToDiskWithPartitions(
            Multimap<String, Partition> pdToPartitions) {
        return null;
    }

    @Override
    public Collection<Disk> getSmartAllDisks() {
        return null;
    }

    @Override
    public Disk runSmartctl(Disk disk, String driveId) {
        return null;
    }
}
