/*
 * Abstract platform view of storage. Subclasses supply shares, volumes, partitions, IOPS figures,
 * SCSI controllers, iSCSI initiators and targets, and prepare a recording agent for JSON output.
 * The one concrete method walks a storage tree and collects the partitions in it.
 */
package com.elnoto.v2.discovery;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DirectoryShare;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Initiator;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class VolumeInfo {

	public abstract void init();
	public abstract Set<DirectoryShare> getShares();
	public abstract Set<Volume> getVolumes();
	public abstract Set<Partition> getUnmappedPartitions();
	public abstract Set<Partition> getPartitions();
	public abstract void updatePartitionInfo(Collection<Storage> topVolumes,  Collection<Partition>  partitions,  Collection<Volume> parentVolumes, boolean updateFileSystems);

    /**
     * Recurses depth-first through getChildren, adding each node that is a Partition and still
     * descending into a partition's own children. A null collection, including a null result from
     * getChildren, ends that branch with an empty set. For example, a disk whose children are P1
     * and a volume V that holds P2 yields {P1, P2}. The HashSet drops a partition met twice, as
     * judged by its equals and hashCode.
     */
    public <T extends Storage> Collection<Partition> getPartitionsFromStorage(Collection<T> storage){
        Collection<Partition> partitions = new HashSet<Partition>();
        if (storage == null) {
            return partitions;
        }
        for (Storage stor : storage) {
            if (stor instanceof Partition) {
                partitions.add((Partition) stor);
            }
            partitions.addAll(getPartitionsFromStorage(stor.getChildren()));
        }
        return partitions;
    }

    public abstract Collection<Volume> getVolumeIops();
    public abstract Collection<Partition> getPartitionIops();
    public abstract Collection<ScsiManager> getScsiControllers();
    public abstract Collection<Initiator> getIscsiInitiators();
    public abstract Collection<Target> getTargets(Collection<Initiator> initiators);
    public abstract void prepareForJson(RecordingAgentV2 recordingAgent);
}
