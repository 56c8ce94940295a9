/*
 * Converts parsed StorStac CLI records into the shared inventory objects: volumes, disk groups
 * with their disks, targets, network cards and events. Each public static method takes lists of
 * parsed records and returns a new collection, with no state kept between calls. Related objects
 * are linked by identifier alone, by attaching a bare object that carries only the identifier of
 * the related volume or disk group. Sizes are scaled by 1024, RAID levels are cut out of policy
 * strings, and alert times are parsed from one fixed text format.
 */
package com.elnoto.v2.discovery.storstac;

import com.google.common.collect.HashMultimap;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.StorStacNic;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacAlert;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDisk;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroup;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroupDisk;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolume;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeDiskGroup;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeInitiator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ConvertStorStac {
    private static Logger log = Logger.getLogger(ConvertStorStac.class.getName());
    public ConvertStorStac()
    {
    }

    /**
     * Builds one Volume per record, using the record name as both identifier and name; a null list
     * yields an empty collection. Each disk group the volume spans is recorded as a reference
     * whose identifier is the group's extent.
     */
    public static Collection<Volume> getVolumes(List<StorStacVolume> ssVolumes)
    {
        Collection<Volume> volumes = new ArrayList<Volume>();
        if (ssVolumes != null)
        {
            for (StorStacVolume vol : ssVolumes)
            {
                Volume newVol = new Volume();
                newVol.setIdentifier(vol.Name);
                newVol.setName(vol.Name);
                try
                {
                    // The size arrives as text and may be fractional, so it is parsed as a double,
                    // scaled and then truncated: "2.5" becomes 2560. A missing or non-numeric size
                    // leaves the volume size unset instead of failing the whole list.
                    Double size = new Double(vol.TotalSize);
                    size = size * 1024;
                    newVol.setSize(size.longValue());
                } catch (NumberFormatException | NullPointerException e) {
                    // Don't set
                }
                newVol.setType(vol.Type);
                newVol.setStatus(vol.state);

                for (StorStacVolumeDiskGroup diskgroup : vol.diskgroups)
                {
                    DiskGroup dg = new DiskGroup();
                    dg.setIdentifier(diskgroup.Extent);
                    newVol.addRefIdentifier(dg);
                }
                volumes.add(newVol);
            }
        }
        return volumes;
    }
    
    /**
     * Produces every disk group with its physical disks, plus a synthetic "spares" group for disks
     * that belong to no group. A disk joins a group when its name equals, ignoring case, the
     * extent of one of that group's members, so a disk listed in two groups appears in both.
     */
    public static Collection<DiskGroup> getDiskGroupsAndDisks(List<StorStacDiskGroup> ssDiskGroups, List<StorStacDisk> ssDisks)
    {
        Collection<DiskGroup> diskGroups = new ArrayList<DiskGroup>();
        
        // Keyed by group name; the groups built below fetch their disks by identifier, which is
        // set to that same name, so the two must stay equal.
        HashMultimap<String, Disk> dgDiskMap = HashMultimap.create();
        
        DiskGroup spareDG = new DiskGroup();
        spareDG.setIdentifier("spares");
        spareDG.setName("spares");

        for (StorStacDisk disk : ssDisks)
        {
            Disk newDisk = new Disk();
            newDisk.setType("PHYSICAL");
            // Capacity is scaled by 1024 in long arithmetic, the same factor used for volume and
            // group sizes.
            newDisk.setSize(disk.Capacity*1024L);
            newDisk.setEnclosure(disk.Enclosure);
            newDisk.setIdentifier(disk.Name);
            newDisk.setSlot(disk.DiskLocation + "");
            newDisk.setStatus(disk.State);
            
            boolean matchFound = false;
            
            for (StorStacDiskGroup group : ssDiskGroups)
            {
                for (StorStacDiskGroupDisk dgd : group.DiskGroupDisks)
                {
                    if (dgd.Extent.equalsIgnoreCase(disk.Name))
                    {
                        dgDiskMap.put(group.Name, newDisk);
                        matchFound = true;
                    }
                }
            }
            
            if (matchFound == false)
            {
                spareDG.addDisk(newDisk);
            }
        }
        // The spares group is emitted only when it has disks, and then it comes first in the
        // result, ahead of the real groups.
        if (spareDG.getDisks() != null && !spareDG.getDisks().isEmpty())
        {
            diskGroups.add(spareDG);
        }
        
        if (ssDiskGroups != null)
        {
            for (StorStacDiskGroup storStacDiskGroup : ssDiskGroups)
            {
                DiskGroup newDG = new DiskGroup();
                // A policy of "RAID6" gives "6"; a policy without a RAID level gives null.
                newDG.setRaidType(convertRaidType(storStacDiskGroup.Policy));
                newDG.setName(storStacDiskGroup.Name);
                newDG.setIdentifier(storStacDiskGroup.Name);
                newDG.setStatus(storStacDiskGroup.state);
                newDG.setSize(storStacDiskGroup.DgPhysicalSize * 1024L);
                newDG.setUsableSize(storStacDiskGroup.DgUsableSize * 1024L);
                // "N/A" marks a group with no stripe size; any other value that is not a whole
                // number is ignored, and the unit size stays unset.
                if (!"N/A".equalsIgnoreCase(storStacDiskGroup.StripeSize))
                {
                    try {
                        newDG.setUnitSize(new Long(storStacDiskGroup.StripeSize));
                    } catch (NumberFormatException | NullPointerException e) {
                        // do nothing, ignore
                    }
                }
                // Guava's multimap returns an empty set, not null, for a group that matched no
                // disks.
                newDG.setDisks(dgDiskMap.get(newDG.getIdentifier()));
                diskGroups.add(newDG);
            }
        }
        
        return diskGroups;
    }
    
    /**
     * Emits one Target per initiator of every volume, each referring back to its volume by name.
     * Targets are not merged, so a target name shared by several initiators or volumes appears
     * once for each occurrence.
     */
    public static Collection<Target> getTargets(List<StorStacVolume> ssVolumes)
    {
        Collection<Target> targets = new ArrayList<Target>();
        
        if (ssVolumes != null)
        {
            for (StorStacVolume vol : ssVolumes)
            {
                if (vol.initiators != null)
                {
                    for (StorStacVolumeInitiator ssInitiator : vol.initiators)
                    {
                        Target target = new Target();
                        target.setIdentifier(ssInitiator.TargetName);
                        target.setName(ssInitiator.TargetName);
                        target.setStatus(ssInitiator.state);
                        targets.add(target);

                        Volume newVol = new Volume();
                        newVol.setIdentifier(vol.Name);
                        target.addRefIdentifier(newVol);
                    }
                }
            }
        }
        
        return targets;
    }

    public static Collection<NIC> getNICs(List<StorStacNic> netDevices, String timeStamp)
    {
        Collection<NIC> nics = new ArrayList<NIC>();
        for (StorStacNic dev : netDevices)
        {
            if (dev.getIPAddr() != null && !dev.getIPAddr().equals("127.0.0.1") && !dev.getIPAddr().equals("0.0.0.0"))
            {
                NIC nic = new NIC();
                nic.setIdentifier(dev.getDevice());
                nic.setName(dev.getDevice());
                
                Port port = new Port();
                port.setMacAddr(dev.getMACAddr().toUpperCase());
                port.setIpAddr(dev.getIPAddr());
                port.setTrafficUp(dev.getTxBytesPerSecond());
                port.setTrafficDown(dev.getRxBytesPerSecond());
                port.setTrafficDroppedDown(dev.getRxDroppedPackets());
                port.setTrafficDroppedUp(dev.getTxDroppedPackets());
                port.setTrafficTotalDown(dev.getRxBytesTotal());
                port.setTrafficTotalUp(dev.getTxBytesTotal());
                port.setLinkSpeed(dev.getSpeed());
                port.setDefaultGateway(dev.getDefaultGateway());
                port.setSubnetMask(dev.getSubnetMask());
                port.setMtu(dev.getMtu());
                port.setGroupName(dev.getGroupName());
                port.setName(dev.getDevice());
                // The port identity joins the device name and the upper-cased MAC with an
                // underscore, so for device "eth0" it begins "eth0_".
                port.setIdentification(dev.getDevice() + "_" + dev.getMACAddr().toUpperCase(), 10000);
                String status = dev.getHealthSummary();

                // The health summary is matched ignoring case: text containing "up" becomes
                // "Connected", otherwise text containing "down" becomes "Media disconnected", and
                // anything else is kept in its original case. Because "up" is tested first, a
                // summary mentioning both maps to "Connected". A null summary leaves the status
                // unset.
                if (status != null)
                {
                    status = status.toLowerCase();
                    if(status.contains("up"))
                        status = "Connected";
                    else if(status.contains("down"))
                        status = "Media disconnected";
                    else
                        status = dev.getHealthSummary();
                    port.setStatus(status);
                }
                
                nic.addPort(port);
                
                nics.add(nic);
            }
        }
        
        return nics;
    }
    
    /**
     * Turns each alert into an "Alert" event: severity becomes the priority, type the event name,
     * and description and details are joined with " - ". The alert's set time is parsed with
     * parseStorStacTime before it is converted to the event timestamp.
     */
    public static Collection<Events> ConvertEvents(List<StorStacAlert> alerts)
    {
        Collection<Events> events = new ArrayList<Events>();
        for (StorStacAlert alert : alerts)
        {
            Events newEvent = new Events();
            newEvent.setType("Alert");
            newEvent.setPriority(alert.Severity);
            newEvent.setEventName(alert.Type);
            newEvent.setEventDesc(alert.Description + " - " + alert.Details);
            newEvent.setEventSrcName(alert.SourceType);
            newEvent.setKeyWord(alert.Name);
            newEvent.setTimeStamp(DateUtils.getDate(parseStorStacTime(alert.SetAt)));
            
            events.add(newEvent);
        }
        return events;
    }
    

    /**
     * Returns only the digits after "RAID", as text, so "RAID10" gives "10" and "RAID" with no
     * digits gives null. find() searches anywhere in the string, so "level RAID5" still yields
     * "5".
     */
    public static String convertRaidType(String input)
    {
        // Extracts the RAID level digits, e.g. "5" from "RAID5"
        Pattern p = Pattern.compile("RAID(\\d+)");
        Matcher m = p.matcher(input);
        
        if (m.find() && m.groupCount()>0)
        {
            return m.group(1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Expects an abbreviated weekday and a comma, a two-digit day, an abbreviated month, a
     * four-digit year, a time on a 1–24 hour clock, and a zone; text that does not match returns
     * null. The format is built on each call because SimpleDateFormat holds mutable state and is
     * not thread-safe. Day and month names are read in the JVM's default locale.
     */
    public static Date parseStorStacTime(String input)
    {
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z");
        Date result = null;
        try {
            result = df.parse(input);
        } catch (ParseException e) {
            // unparseable time yields null
        }
        
        return result;
    }
    
    
}
