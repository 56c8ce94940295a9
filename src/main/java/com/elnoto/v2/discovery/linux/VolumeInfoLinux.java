/*
 * Discovers Linux partitions by running lsblk, mount and df and joining their text output on the
 * mountpoint. parseMount indexes mount lines by mountpoint. getPartitions walks the lsblk rows
 * that have a mountpoint, looks up each mount entry and adds df's device name and used space.
 * getUnmappedPartitions walks only part and lvm rows, then subtracts the getPartitions result.
 * Each of these calls reruns the commands, and rows a pattern does not match are logged and
 * skipped.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ScsiManager;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DirectoryShare;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Initiator;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;

@Linux
@Default
@Dependent
public class VolumeInfoLinux extends VolumeInfo {

    private CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(VolumeInfoLinux.class.getName());
    /**
     * Parses one row of "lsblk -bi": name, major:minor, removable, size in bytes, read-only, type
     * and mountpoint. "|-sda1 8:1 0 536870912 0 part /boot" gives depth "|-", name sda1, size
     * 536870912, type part and mountpoint /boot; an unmounted row leaves the mountpoint empty.
     */
    private static Pattern LSBLK_REGEX = Pattern.compile("(?<depth>[\\s|`-]*)(?<name>.*\\S)\\s+(?<major>\\d+):(?<minor>\\d+)\\s+(?<removable>\\d)\\s+(?<size>\\d*)\\s+(?<readonly>\\d)\\s+(?<type>\\S+)\\s+(?<mountpoint>\\S*)$");
    /**
     * Parses a mount line, so "/dev/sda1 on /boot type ext4 (rw,relatime)" gives name /dev/sda1,
     * mountpoint /boot, filesystem ext4 and options rw,relatime.
     */
    private static Pattern MOUNT_REGEX = Pattern.compile("(?<name>.*) on (?<mountpoint>.*) type (?<filesystem>.*) \\((?<options>.*)\\)");
    /**
     * Parses a df data row, so "/dev/sda1 523248 2048 521200 1% /boot" gives device /dev/sda1,
     * used 2048 and mountpoint /boot.
     */
    private static Pattern DF_REGEX = Pattern.compile("(?<device>\\S*)\\s+(?<blocks>\\d+)\\s+(?<used>\\d+)\\s+(?<available>\\d+)\\s+(?<percent>\\d+)%\\s+(?<mountpoint>.*)");

    @Override
    @PostConstruct
    public void init() {
    }

    @Override
    public Set<DirectoryShare> getShares() {
        Set<DirectoryShare> shares = new HashSet<>();

        // TODO: not yet implemented

        return shares;
    }

    @Override
    public Set<Volume> getVolumes() {
        Set<Volume> volumes = new HashSet<>();

        // TODO: not yet implemented

        return volumes;
    }

    /**
     * Rebuilds the mount map and the lsblk listing on each call. A part or lvm row counts only if
     * mount lists its mountpoint.
     */
    @Override
    public Set<Partition> getUnmappedPartitions() {
        Set<Partition> partitions = new HashSet<>();
        Map<String, Matcher> mountMap = parseMount();
        // -b prints sizes in bytes and -i draws the tree with ASCII characters, which the depth
        // group of LSBLK_REGEX consumes.
        String lines = Executor.Exec("/bin/lsblk -bi");
        
        for (String line : lines.split("\n")) {
            // Skips the header row, whose first column is NAME.
            if (!line.startsWith("NAME")) {
                Matcher m = LSBLK_REGEX.matcher(line);
                if (m.matches()) {
                    if (m.group("type").equals("part") || m.group("type").equals("lvm")) {
                        // We can identify partitions via the mountpoint
                        // Ignore everything else (we don't care about physical disks)
                        Matcher mount = mountMap.get(m.group("mountpoint"));
                        if (mount!=null) {
                            Partition partition = new Partition();
                            // Here the identifier is the device name from mount. getPartitions
                            // instead sets the identifier from df and puts mount's name in the
                            // human name.
                            partition.setIdentifier(mount.group("name"));
                            partition.addDirectory(m.group("mountpoint"));
                            partition.setSize(Long.parseLong(m.group("size")));
                            partition.setFilesystem(mount.group("filesystem"));
                            partition.setOptions(mount.group("options"));
                            partitions.add(partition);
                        }
                    }
                } else {
                    log.warn("Couldn't match line: "+line);
                }
            }
        }

        // Drops every partition equal, by Partition's own equality, to one from getPartitions,
        // which reruns lsblk, mount and df.
        partitions.removeAll(getPartitions());
        
        return partitions;
    }

    @Override
    public Set<Partition> getPartitions() {
        Set<Partition> partitions = new HashSet<>();

        Map<String, Matcher> mountMap = parseMount();
        
        String lines = Executor.Exec("/bin/lsblk -bi");
        for (String line : lines.split("\n")) {
            if (!line.startsWith("NAME")) {
                Matcher m = LSBLK_REGEX.matcher(line);
                if (m.matches()) {
                    // Any type qualifies here as long as the row has a mountpoint other than
                    // [SWAP]. It still needs a matching mount entry to be added.
                    if (!m.group("mountpoint").equals("[SWAP]") && !m.group("mountpoint").isEmpty()) {
                        // We can identify partitions via the mountpoint
                        Matcher mount = mountMap.get(m.group("mountpoint"));
                        if (mount!=null) {
                            Partition partition = new Partition();
                            partition.setHumanName(mount.group("name"));
                            partition.addDirectory(m.group("mountpoint"));
                            partition.setSize(Long.parseLong(m.group("size")));
                            partition.setFilesystem(mount.group("filesystem"));
                            partition.setOptions(mount.group("options"));
                            Matcher df = parseDf(m.group("mountpoint"));
                            // Without a usable df row the partition is still added, but its
                            // identifier, name and used bytes stay unset. With one, a used count
                            // of 2048 becomes 2097152 bytes.
                            if (df!=null) {
                                partition.setIdentifier(df.group("device"));
                                partition.setName(df.group("device"));
                                // df counts 1K blocks
                                partition.setUsedBytes(Long.parseLong(df.group("used")) * 1024L);
                            }
                            partitions.add(partition);
                        }
                    }
                } else {
                    log.warn("Couldn't match line: "+line);
                }
            }
        }

        return partitions;
    }

    private class BlockNode {
        String name;
        List<String> holders;
        List<String> slaves;
    }

    @Override
    public void updatePartitionInfo(Collection<Storage> storage, Collection<Partition> partitions, Collection<Volume> volumes, boolean performanceOnly) {
        // REVISIT: not yet implemented
    }

    @Override
    public Collection<Volume> getVolumeIops() {
        // REVISIT: not yet implemented
        return new HashSet<>();
    }

    @Override
    public Collection<Partition> getPartitionIops() {
        // REVISIT: not yet implemented        
        return new HashSet<>();
    }
    
    @Override
    public Collection<ScsiManager> getScsiControllers() {
        // REVISIT: not yet implemented
        return new HashSet<>();
    }

    @Override
    public Collection<Initiator> getIscsiInitiators() {
        // REVISIT: not yet implemented
        return new HashSet<>();
    }

    @Override
    public Collection<Target> getTargets(Collection<Initiator> initiators) {
        // REVISIT: not yet implemented
        return new HashSet<>();
    }

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
        // REVISIT: not yet implemented
    }

    private Map buildStorageMap() {
        File sys = new File("/sys/class/block/");
        if (!sys.isDirectory()) {
            log.error("/sys/block is not a directory");
            return null;
        }

        return buildStorageMap(sys);
    }

    private Map buildStorageMap(File dir) {
        for (File f : dir.listFiles()) {
            // TODO: REVISIT: not yet implemented
            f.getName();
        }
        
        // REVISIT
        return new HashMap<>();
    }
    
    /**
     * Maps each mountpoint to its matched mount line. When a mountpoint appears more than once the
     * later line wins, and lines that don't match are ignored without logging.
     */
    private Map<String, Matcher> parseMount() {
        Map<String, Matcher> res = new HashMap<>();
        
        // This gives us the names
        String lines = Executor.Exec("mount");
        for (String line : lines.split("\n")) {
            Matcher matcher = MOUNT_REGEX.matcher(line);
            if (matcher.matches()) {
                // add it to the map
                res.put(matcher.group("mountpoint"), matcher);
            }
        }
        
        return res;
    }
    
    private Map<String, Matcher> parseLsblk() {
        Map<String, Matcher> res = new HashMap<>();

        String lines = Executor.Exec("/bin/lsblk -bi");
        for (String line : lines.split("\n")) {
            if (!line.startsWith("NAME")) {
                Matcher matcher = LSBLK_REGEX.matcher(line);
                if (matcher.matches()) {
                    // add it to the map
                    res.put(matcher.group("mountpoint"), matcher);
                } else {
                    log.warn("Couldn't match line: "+line);
                }
            }
        }
        
        return res;
    }
    
    /**
     * Runs "/bin/df <mountpoint>" and expects exactly a header plus one data row. Any other line
     * count, or a row the pattern rejects, returns null.
     */
    private Matcher parseDf(String mountpoint) {
        String[] lines = Executor.Exec("/bin/df "+mountpoint).split("\n");
        if (lines.length!=2) {
            log.error("Wrong number of results for df");
            return null;
        }
        Matcher m = DF_REGEX.matcher(lines[1]);
        if (m.matches()) {
            return m;
        }
        return null;
    }
}
