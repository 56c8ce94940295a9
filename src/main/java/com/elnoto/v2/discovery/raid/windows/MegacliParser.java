/*
 * Turns the text printed by MegaCli.exe into Volume objects, each carrying the disk group, spans
 * and physical disks behind one RAID virtual drive, and then links those volumes to Windows disks
 * and partitions. raidExists and grabData run the tool; parseData feeds the -CfgDsply lines to
 * deriveStructure, which splits them per adapter and hands each DISK GROUP section to a nested
 * chain of InfoBlock parsers (disk group, then span, then virtual drive or physical disk). Each
 * parser reads "key: value" lines from one shared array and returns the index where it stopped, so
 * its caller carries on from there. parseData then attaches each disk group to the volumes of the
 * virtual drives found under it. matchWithSmartmontools pairs those volumes with WMI disks,
 * filtered by the adapter names collected while parsing.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.elnoto.libraries.types.FileRootPath;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.windows.WindowsDiskUtil;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Application-scoped bean, so one instance and its adapterNames set live as long as the
 * application does.
 */
@Windows
@Default
@ApplicationScoped
public class MegacliParser extends RaidParser
{
    private static Logger log = Logger.getLogger(MegacliParser.class.getName());
    
    /**
     * Names used to filter WMI disk drives in matchWithSmartmontools. The constructor seeds it
     * with "megaraid" and deriveStructure adds each "Product Name:" value it reads; nothing in
     * this class removes entries, so names from earlier runs stay.
     */
    protected Collection<String> adapterNames = new HashSet<>();
    
    @Inject
    private VolumeInfo volumeInfo;

    /**
     * Absolute path of MegaCli.exe as located by the inherited getExeFile; raidExists and grabData
     * both check that this file exists before running it.
     */
    @Override
    public String getUtilFilePath()
    {
        return getExeFile("MegaCli.exe").getAbsolutePath();
    }
    
    @Override
    public String getKey()
    {
        return "MEGACLI";
    }
    
    /**
     * Base for the section parsers. A subclass's parse finds its header line from index, reads the
     * key: value lines after it and stops on the first key in exitKeywords, keeping the consumed
     * lines (header included, stop line excluded) and returning the index just before the stop
     * line. Callers move to that index and then increment, so the stop line is read again by
     * whichever parser owns it.
     */
    public abstract class InfoBlock
    {
        /**
         * Copy of the consumed lines; null until parse reaches setLines, and the only input to
         * equals and hashCode.
         */
        protected String[] lines;
        protected Collection<InfoBlock> children = new ArrayList<>();
        /**
         * Keys that end this section; the header line is never checked against them because
         * scanning starts on the line after it.
         */
        protected Set<String> exitKeywords;
        /**
         * Adapter number from the enclosing "Adapter:" line; MegaPhysicalDisk never sets it, so it
         * stays null there.
         */
        protected Integer adapterNum;
        
        public InfoBlock(Set<String> exitKeywords)
        {
            this.exitKeywords = exitKeywords;
        }

        public String[] getLines()
        {
            return lines;
        }
        
        /**
         * Returns the last index consumed, or index unchanged when no header is found;
         * MegaDiskGroup and MegaSpan treat a result not greater than index as nothing parsed.
         */
        public abstract int parse(String[] lines, int index);
        
        /**
         * Copies lines from start up to but not including end, so the stop line is left out and
         * the block keeps its own array.
         */
        protected void setLines(String[] lines, int start, int end)
        {
            this.lines = Arrays.copyOfRange(lines, start, end);
        }

        public Collection<InfoBlock> getChildren()
        {
            return children;
        }

        public void setChildren(List<InfoBlock> children)
        {
            this.children = children;
        }
        
        /**
         * Appends to the current children rather than replacing them as setChildren does; a null
         * list is ignored.
         */
        public void addChildren(List<InfoBlock> children)
        {
            if(children == null)
                return;
            
            this.children = GeneralUtils.initCollection(this.children);
            this.children.addAll(children);
        }
        
        /**
         * Wraps one child in a list so it takes the same path as addChildren; null is ignored.
         */
        public void addChild(InfoBlock child)
        {
            if(child == null)
                return;
            
            List<InfoBlock> tempCol = new ArrayList<>();
            tempCol.add(child);
            
            addChildren(tempCol);
        }

        /**
         * Hashes only the consumed lines, so a block hashed before parse sets them would sit in
         * the wrong bucket afterwards; while lines is null, deepHashCode gives 0.
         */
        @Override
        public int hashCode()
        {
            int hash = 7;
            hash = 97 * hash + Arrays.deepHashCode(this.lines);
            return hash;
        }

        /**
         * Two blocks are equal when they are the same subclass and hold the same lines, whatever
         * their children or parsed objects; two unparsed blocks of one class compare equal because
         * both arrays are null. getVirtualDrives gathers drives in a HashSet, so drives with
         * identical text count once.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(obj == null)
            {
                return false;
            }
            if(getClass() != obj.getClass())
            {
                return false;
            }
            final InfoBlock other = (InfoBlock) obj;
            return Arrays.deepEquals(this.lines, other.lines);
        }
    }
    
    /**
     * Parses one DISK GROUP section into a DiskGroup built with "MEGA_RAID"; each SPAN inside
     * becomes a child whose own DiskGroup is nested under this one. The section ends at the next
     * DISK GROUP, SPANNED DISK GROUP or Adapter key.
     */
    protected class MegaDiskGroup extends InfoBlock
    {
        private DiskGroup dg = new DiskGroup("MEGA_RAID");
        public DiskGroup getDiskGroup() {return dg;}

        public MegaDiskGroup(Integer adapterNum)
        {
            super(ImmutableSet.of("DISK GROUP", "SPANNED DISK GROUP", "Adapter"));
            
            dg.setAdapterId(adapterNum.toString());
            this.adapterNum = adapterNum;
        }
        
        @Override
        public int parse(String[] lines, int index)
        {
            int startIndex = GeneralUtils.isInNextLine(lines, index, "DISK GROUP");
            if(startIndex < 0)
            {
                //Line doesn't match or we jumped too far ahead
                return index;
            }
            
            // Scanning starts after the header so the header's own key is not taken as an exit
            // keyword.
            index = startIndex + 1;
            
            //First line should have disk type after the ':'
            dg.setName(lines[startIndex].trim());
            // Example: adapter 0 with header "DISK GROUP: 0" gives identifier "Adapter:0 DISK
            // GROUP: 0".
            dg.setIdentifier("Adapter:" + adapterNum + " " + lines[startIndex].trim());
            
            while(index < lines.length)
            {
                String line = lines[index];
                // Lines without a colon carry no key and are only skipped over.
                int colonIndex = line.indexOf(":");
                if(colonIndex > -1)
                {
                    String key = line.substring(0, colonIndex).trim();
                    
                    String value = "";
                    // A line ending in the colon leaves value empty instead of failing on
                    // substring.
                    if(colonIndex + 1 < line.length())
                        value = line.substring(colonIndex + 1).trim();
                    
                    int afterIndex;
                    switch(key)
                    {
                        case "SPAN":
                            MegaSpan span = new MegaSpan(adapterNum);
                            // The span parses from this same line; when it consumed anything,
                            // index moves to its last line and the index++ below lands on the line
                            // that stopped the span, such as another SPAN or a key ending this
                            // group.
                            afterIndex = span.parse(lines, index);
                            String debug = lines[afterIndex];
                            // A result equal to index means the span read no line past its header,
                            // so it is neither kept as a child nor nested.
                            if(afterIndex > index)
                            {
                                index = afterIndex;
                                addChild(span);

                                // Nests the span's DiskGroup, which holds its physical disks,
                                // inside this group's DiskGroup; parseData later gives these
                                // nested groups the primary RAID level.
                                dg.addDiskGroup(span.getDiskGroup());
                            }
                            break;
                    }
                    
                    // Checked after the switch, so a SPAN key is handled above and never ends the
                    // group, while DISK GROUP, SPANNED DISK GROUP or Adapter ends it without
                    // consuming that line.
                    if(exitKeywords.contains(key))
                    {
                        setLines(lines, startIndex, index);
                        return index - 1;
                    }
                }
                
                index++;
            }
            
            // Reaching the end of input closes the section at the last line.
            setLines(lines, startIndex, index);
            return index - 1;
        }
    }
    
    /**
     * Parses one SPAN section: physical disks go into both children and this span's DiskGroup,
     * virtual drives only into children, and Span Reference sets the identifier. It ends at SPAN,
     * DISK GROUP, SPANNED DISK GROUP or Adapter but not at Physical Disk or Virtual Drive, whose
     * parsers stop on those keys and hand control back here.
     */
    protected class MegaSpan extends InfoBlock
    {
        private DiskGroup dg = new DiskGroup("MEGA_RAID");
        public DiskGroup getDiskGroup() {return dg;}

        public MegaSpan(Integer adapterNum)
        {
            super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Adapter"));
            
            dg.setAdapterId(adapterNum.toString());
            this.adapterNum = adapterNum;
        }
        
        @Override
        public int parse(String[] lines, int index)
        {
            int startIndex = GeneralUtils.isInNextLine(lines, index, "SPAN");
            if(startIndex < 0)
            {
                //Line doesn't match or we jumped too far ahead
                return index;
            }
            
            index = startIndex + 1;
            
            //First line should have disk type after the ':'
            dg.setName(lines[startIndex].trim());
            
            while(index < lines.length)
            {
                String line = lines[index];
                int colonIndex = line.indexOf(":");
                if(colonIndex > -1)
                {
                    String key = line.substring(0, colonIndex).trim();
                    
                    String value = "";
                    if(colonIndex + 1 < line.length())
                        value = line.substring(colonIndex + 1).trim();
                    
                    int afterIndex;
                    switch(key)
                    {
                        case "Physical Disk":
                            MegaPhysicalDisk pDisk = new MegaPhysicalDisk();
                            // The disk parser stops at the next Physical Disk, Virtual Drive or
                            // higher-level key, so consecutive disks are read one after another
                            // from this loop.
                            afterIndex = pDisk.parse(lines, index);
                            String debug = lines[afterIndex];
                            if(afterIndex > index)
                            {
                                index = afterIndex;
                                addChild(pDisk);
                                
                                dg.addDisk(pDisk.getDisk());
                            }
                            break;
                            
                        case "Virtual Drive":
                            MegaVirtualDrive vDrive = new MegaVirtualDrive(adapterNum);
                            afterIndex = vDrive.parse(lines, index);
                            // Virtual drives are kept only as children; parseData finds them later
                            // through getVirtualDrives.
                            if(afterIndex > index)
                            {
                                index = afterIndex;
                                addChild(vDrive);
                            }
                            break;
                            
                        case "Span Reference":
                            // Example: adapter id "0" and value "0" give "Adapter:0 Span:0".
                            dg.setIdentifier("Adapter:" + dg.getAdapterId() + " Span:" + value.trim());
                            break;
                    }
                    
                    if(exitKeywords.contains(key))
                    {
                        setLines(lines, startIndex, index);
                        return index - 1;
                    }
                }
                
                index++;
            }
            
            setLines(lines, startIndex, index);
            return index - 1;
        }
    }
    
    /**
     * Parses one Virtual Drive section into a Volume and keeps the primary and secondary RAID
     * levels, which parseData copies onto the disk groups. Its exit set includes Virtual Drive and
     * Physical Disk, so it stops at the next sibling section.
     */
    protected class MegaVirtualDrive extends InfoBlock
    {
        private Volume vol = new Volume();
        /**
         * Both stay null when no RAID Level line matches the expected form.
         */
        private String primary, secondary;
        public String getPrimaryRAID() {return primary;}
        public String getSecondaryRAID() {return secondary;}
        public Volume getVolume() {return vol;}
        
        public MegaVirtualDrive(Integer adapterNum)
        {
            super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Virtual Drive", "Physical Disk", "Adapter"));
            this.adapterNum = adapterNum;
        }
        
        @Override
        public int parse(String[] lines, int index)
        {
            int startIndex = GeneralUtils.isInNextLine(lines, index, "Virtual Drive");
            if(startIndex < 0)
            {
                //Line doesn't match or we jumped too far ahead
                return index;
            }
            
            index = startIndex + 1;
            
            //Parse Adapter for target
            Pattern p = Pattern.compile("Virtual Drive: \\d+ \\(Target Id: (\\d+)\\)");
            // For a header such as "Virtual Drive: 1 (Target Id: 1)" on adapter 0, the target is
            // "1" and the identifier "Adapter:0 Target:1"; when the header does not match,
            // identifier, adapter id and target id are not set here, and matchWithSmartmontools
            // needs the adapter id to pair the volume.
            Matcher m = p.matcher(lines[startIndex]);
            if(m.find() && m.groupCount() > 0)
            {
                vol.setIdentifier("Adapter:" + adapterNum + " Target:" + m.group(1));
                vol.setAdapterId(adapterNum.toString());
                vol.setTargetId(m.group(1));
            }
            
            while(index < lines.length)
            {
                String line = lines[index];
                int colonIndex = line.indexOf(":");
                if(colonIndex > -1)
                {
                    String key = line.substring(0, colonIndex).trim();
                    
                    String value = "";
                    if(colonIndex + 1 < line.length())
                        value = line.substring(colonIndex + 1).trim();
                    
                    
                    switch(key)
                    {
                        case "Name":
                            String name = "";
                            // value is already trimmed, so a blank Name yields an empty name.
                            if(value.trim().length() > 0)
                                name = value;

                            vol.setName(name);
                            break;
                            
                        case "Size":
                            // Takes the first number, with an optional fraction, and passes it
                            // along with the whole value text; e.g. "557.861 GB" gives the number
                            // 557.861.
                            Pattern p1 = Pattern.compile("[\\d]+([\\.][\\d]+)?");
                            Matcher m1 = p1.matcher(value);
                            if(m1.find())
                                vol.setSize(GeneralUtils.convertByteUnit(new BigDecimal(m1.group()), value).longValue());
                            
                            break;
                            
                        case "Strip Size":
                            // Only whole digits are taken here, e.g. "64 KB" gives 64.
                            p1 = Pattern.compile("[\\d]+");
                            m1 = p1.matcher(value);
                            if(m1.find())
                                vol.setUnitSize(GeneralUtils.convertByteUnit(new BigDecimal(m1.group()), value).longValue());
                            
                            break;
                            
                        case "State":
                            vol.setStatus(value);
                            break;
                            
                        case "RAID Level":
                            // From "Primary-1, Secondary-0, RAID Level Qualifier-0" this gives
                            // primary "1" and secondary "0"; each level is matched as a single
                            // digit.
                            p1 = Pattern.compile("Primary-(\\d), Secondary-(\\d)");
                            m1 = p1.matcher(value);
                            if(m1.find() && m1.groupCount() > 1)
                            {
                                primary = parseRaidType(m1.group(1));
                                secondary = parseRaidType(m1.group(2));
                            }
                            break;
                    }
                    
                    if(exitKeywords.contains(key))
                    {
                        setLines(lines, startIndex, index);
                        return index - 1;
                    }
                }
                
                index++;
            }
            
            setLines(lines, startIndex, index);
            return index - 1;
        }
    }
    
    /**
     * Parses one Physical Disk section into a Disk; it carries no adapter number and stops at the
     * next Physical Disk, Virtual Drive or any higher-level key.
     */
    protected class MegaPhysicalDisk extends InfoBlock
    {
        private Disk disk = new Disk();
        public Disk getDisk() {return disk;}
        
        public MegaPhysicalDisk()
        {
            super(ImmutableSet.of("SPAN", "DISK GROUP", "SPANNED DISK GROUP", "Virtual Drive", "Physical Disk", "Adapter"));
            disk.setType("PHYSICAL");
        }

        @Override
        public int parse(String[] lines, int index)
        {
            int startIndex = GeneralUtils.isInNextLine(lines, index, "Physical Disk");
            if(startIndex < 0)
            {
                //Line doesn't match or we jumped too far ahead
                return index;
            }
            
            index = startIndex + 1;
            
            while(index < lines.length)
            {
                String line = lines[index];
                int colonIndex = line.indexOf(":");
                if(colonIndex > -1)
                {
                    String key = line.substring(0, colonIndex).trim();
                    
                    String value = "";
                    if(colonIndex + 1 < line.length())
                        value = line.substring(colonIndex + 1).trim();
                    
                    
                    switch(key)
                    {
                        case "Slot Number":
                            disk.setSlot(value);
                            break;
                            
                        case "Enclosure Device ID":
                            disk.setEnclosure(value);
                            break;
                            
                        case "Raw Size":
                            // For a value such as "558.911 GB [" followed by a sector count, group
                            // 1 is "558.911" and group 3 the unit "GB"; the bracket after the unit
                            // is required, so a size without it leaves the disk size unset.
                            Pattern p = Pattern.compile("([\\d]+([\\.][\\d]+)?)\\s+([a-zA-Z]{2,3})\\s+\\[");
                            Matcher m = p.matcher(value);
                            if(m.find() && m.groupCount() > 2)
                            {
                                disk.setSize(GeneralUtils.convertByteUnit(new BigDecimal(m.group(1)), m.group(3)).longValue());
                            }
                            break;
                            
                        case "Firmware state":
                            disk.setStatus(value);
                            break;
                            
                        case "SAS Address(0)":
                            disk.setAddress(value);
                            break;
                            
                        case "Inquiry Data":
                            // Runs of whitespace collapse to single spaces, and the same text
                            // serves as the description.
                            disk.setIdentifier(value.replaceAll("\\s+", " "));
                            disk.setDescription(disk.getIdentifier());
                            break;
                            
                        case "Media Type":
                            // The constructor already set type "PHYSICAL", so this case sets the
                            // same type again.
                            if(value.contains("Hard Disk Device"))
                                disk.setType("PHYSICAL");
                            break;
                    }
                    
                    if(exitKeywords.contains(key))
                    {
                        setLines(lines, startIndex, index);
                        return index - 1;
                    }
                }
                
                index++;
            }
            
            setLines(lines, startIndex, index);
            return index - 1;
        }
    }
    
    /**
     * Seeds the WMI filter names with "megaraid" before any output has been parsed.
     */
    public MegacliParser()
    {
        adapterNames.add("megaraid");
    }
    
    /*
     * The MegacliParser requires at minimum AdpAllInfo -aALL to be called
     */
    @Override
    public boolean raidExists()
    {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("MegacliParser.raidExists");
        
        String[] command = new String[] 
        {
            getUtilFilePath(), "-AdpAllInfo", "-aALL"
        };
        
        File file = new File(command[0]);
        // A missing executable is logged and reported as no RAID instead of running the command.
        if(!file.exists())
        {
            logger.error("File " + command[0] + " does not exist");
            return false;
        }
        
        // Any line containing "Adapter #" counts as an adapter being present; output without one
        // gives false.
        String[] lines = Executor.execAndGetLines(command);
        for(String line : lines)
            if(line.contains("Adapter #"))
                return true;
        
        return false;
    }
    
    @Override
    public String[] grabData()
    {
        String[] command = new String[] 
        {
            getUtilFilePath(), "-CfgDsply", "-aALL"
        };
        
        File file = new File(command[0]);
        if(!file.exists())
        {
            // Instead of an empty array a single message line comes back; it has no "Adapter:"
            // text, so parseData yields no volumes from it.
            String[] ret = {"Non-existant file: " + command[0]};
            return ret;
        }
        
        String[] data = Executor.execAndGetLines(command);
        // The full output is logged at info level as a JSON array of lines.
        log.info(GsonUtils.getPrettyBasicGson().toJson(data));
        return data;
    }

    @Override
    public Collection<Volume> parseData()
    {
        Set<Volume> resultItems = new HashSet<>();
        
        String[] lines = grabData();
        // deriveStructure only puts MegaDiskGroup blocks in the per-adapter lists; each one yields
        // the volumes of every virtual drive found at any depth under it.
        HashMap<Integer, Collection<InfoBlock>> adapters = deriveStructure(lines);
        for(Integer adapterNum : adapters.keySet())
        {
            Collection<InfoBlock> structure = adapters.get(adapterNum);
            for(InfoBlock block : structure)
            {
                if(block instanceof MegaDiskGroup)
                {
                    Set<MegaVirtualDrive> virtDrives = getVirtualDrives(block.getChildren());
                    for(MegaVirtualDrive virtDrive : virtDrives)
                    {
                        Volume vol = virtDrive.getVolume();
                        
                        DiskGroup dg = ((MegaDiskGroup)block).getDiskGroup();
                        // The group's RAID type becomes the drive's secondary level and each
                        // nested span's the primary; with several drives in one group the values
                        // from whichever drive comes last in the unordered set remain.
                        dg.setRaidType(virtDrive.getSecondaryRAID());
                        
                        if(dg.getDiskGroups() != null)
                            for(DiskGroup span : dg.getDiskGroups())
                            {
                                span.setRaidType(virtDrive.getPrimaryRAID());
                            }
                            
                        // The same DiskGroup object is added to every volume of this group.
                        vol.addDiskGroup(dg);
                        
                        // Volumes collect in a HashSet, so Volume equality decides what counts as
                        // a duplicate.
                        resultItems.add(vol);
                    }
                }
            }
        }
        
        // Stored in the inherited volumes field as well as returned.
        this.volumes = resultItems;
        return resultItems;
    }
    
    /**
     * Walks the block tree depth first and collects each MegaVirtualDrive at any level; null or
     * empty input gives an empty set.
     */
    protected Set<MegaVirtualDrive> getVirtualDrives(Collection<InfoBlock> blocks)
    {
        HashSet<MegaVirtualDrive> set = new HashSet<>();
        
        if(blocks != null && blocks.size() > 0)
            for(InfoBlock block : blocks)
            {
                if(block instanceof MegaVirtualDrive)
                    set.add((MegaVirtualDrive) block);
                
                set.addAll(getVirtualDrives(block.getChildren()));
            }
        
        return set;
    }
    
    /**
     * Walks the lines once, tracking the current adapter from lines like "Adapter: 0" and starting
     * a MegaDiskGroup at each line containing "DISK GROUP:". Groups seen before any adapter line
     * are ignored, and an adapter line whose remainder is not an integer leaves the previous
     * adapter current.
     */
    protected HashMap<Integer, Collection<InfoBlock>> deriveStructure(String[] lines)
    {
        HashMap<Integer, Collection<InfoBlock>> resultItems = new HashMap<>();
        
        Integer adapterNum = null;
        for(int i = 0; i < lines.length; i++)
        {
            String line = lines[i];
            
            if(line.contains("Adapter:"))
            {
                try
                {
                    // Example: "Adapter: 1" becomes 1. A repeated number replaces that adapter's
                    // list with an empty one, dropping groups collected for it earlier.
                    adapterNum = new Integer(line.replace("Adapter:", "").trim());
                    
                    resultItems.put(adapterNum, new ArrayList<>());
                } catch(NumberFormatException ex) {}
            }
            
            if(line.contains("Product Name:"))
            {
                // Product names feed the WMI disk filter in matchWithSmartmontools, so parseData
                // has to run first for them to take part.
                adapterNames.add(line.replace("Product Name:", "").trim());
            }
            
            // contains also matches "SPANNED DISK GROUP:" lines; the group parser then looks for
            // its header from this line.
            if(adapterNum != null && line.contains("DISK GROUP:"))
            {
                MegaDiskGroup group = new MegaDiskGroup(adapterNum);
                // The loop's i++ after this assignment lands on the line that stopped the group,
                // so an Adapter or next DISK GROUP line is handled on the next pass.
                i = group.parse(lines, i);
                resultItems.get(adapterNum).add(group);
            }
            
            // Nothing after the first "Exit Code:" line is read.
            if(line.contains("Exit Code:"))
                break;
        }
        
        return resultItems;
    }
    
    /**
     * Links volumes to WMI disk drives and then to disks in diskPartitionMap. Adapter ids and SCSI
     * ports are paired by rank, a volume matches the WMI disks on its paired port whose
     * SCSITargetId equals its target id, and a map disk matches when one of its partitions shares
     * a directory with that WMI disk's drive letters. The returned set holds each map disk that
     * matched.
     */
    @Override
    public Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList, Multimap<Disk, Partition> diskPartitionMap)
    {
        Set<Disk> matchedDiskSet = new HashSet<>();

        TreeSet<Integer> scsiPortSet = new TreeSet<>();
        TreeSet<Integer> adapterIdSet = new TreeSet<>();
        
        HashMap<Integer, Integer> adapterIdToSCSIPort = new HashMap<>();
        HashMap<Volume, Integer> volumeToAdapterId = new HashMap<>();
        Multimap<Integer, WmiObject> scsiPortToDiskDrive = HashMultimap.create();
        
        // Only WMI disks accepted by the adapterNames filter are considered.
        Collection<WmiObject> disks = WindowsDiskUtil.getFilteredDisksWMI(adapterNames);
        for(WmiObject disk : disks)
        {
            if(disk.get("SCSIPort") != null)
                try
                {
                    // Disks whose SCSIPort does not parse as an integer are left out of the
                    // pairing.
                    Integer id = new Integer(disk.get("SCSIPort").toString());
                    scsiPortSet.add(id);
                    scsiPortToDiskDrive.put(id, disk);
                } catch(NumberFormatException|NullPointerException ex) {}
        }
        
        for(Volume vol : volumeList)
        {
            if(vol.getAdapterId() != null)
            {
                try
                {
                    // Volumes whose adapter id is not an integer are left out and never matched.
                    Integer id = new Integer(vol.getAdapterId());
                    adapterIdSet.add(id);
                    volumeToAdapterId.put(vol, id);
                } catch(NumberFormatException ex) {}
            }
        }
        
        
        Iterator adapterIterator = adapterIdSet.iterator();
        Iterator scsiPortIterator = scsiPortSet.iterator();
        
        //Match AdapterID with ScisiPort id, assumes the scsi ports follows adapter id
        while(adapterIterator.hasNext() && scsiPortIterator.hasNext())
        {
            // Both sets are sorted, so the lowest adapter id pairs with the lowest port and so on;
            // e.g. adapters {0, 1} and ports {2, 3, 5} give 0 to 2 and 1 to 3, and port 5 stays
            // unpaired.
            adapterIdToSCSIPort.put((Integer)adapterIterator.next(), (Integer)scsiPortIterator.next());
        }
        
        
        Multimap<WmiObject, FileRootPath> diskToLetter = WindowsDiskUtil.diskInfoToDriveLetter();
        
        for(Volume vol : volumeList)
        {
            Integer adapterId = volumeToAdapterId.get(vol);
            if(adapterId != null)
            {
                Integer scsiPort = adapterIdToSCSIPort.get(adapterId);
                if(scsiPort != null)
                {
                    Collection<WmiObject> possibleDisks = scsiPortToDiskDrive.get(scsiPort);

                    for(WmiObject wmiDisk : possibleDisks)
                    {
                        try
                        {
                            // A target id or SCSITargetId that does not parse as an integer skips
                            // this WMI disk for this volume.
                            Integer volId = new Integer(vol.getTargetId());
                            Integer diskId = new Integer(wmiDisk.get("SCSITargetId").toString());
                            
                            if(volId.equals(diskId) && wmiDisk.get("Index") != null)
                                try
                                {
                                    Integer indexValue = Integer.valueOf((String)wmiDisk.get("Index"));
                                    // The WMI Index keys the dynamic-disk map from
                                    // WindowsDiskUtil; an Index that is not a number leaves
                                    // isDynamic as it was.
                                    vol.setIsDynamic(WindowsDiskUtil.getIsWindowsDiskDynamic().get(indexValue));
                                } catch(NumberFormatException ex) {}
                            
                            if(volId.equals(diskId))
                            {
                                HashSet<FileRootPath> letters = new HashSet<>(diskToLetter.get(wmiDisk));
                                // With no partition map nothing is linked, though isDynamic may
                                // already have been set above.
                                if(diskPartitionMap != null)
                                {
                                    for(Disk disk : diskPartitionMap.keySet())
                                    {
                                        for(Partition p : diskPartitionMap.get(disk))
                                        {
                                            // The break only leaves this disk's partitions; later
                                            // map disks are still checked, so when several match,
                                            // the volume keeps the partitions of the last one and
                                            // each matching disk is added to the result.
                                            if(CollectionUtils.containsAny(letters, p.getDirectories()))
                                            {
                                                vol.setPartitions(diskPartitionMap.get(disk));
                                                matchedDiskSet.add(disk);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch(NumberFormatException ex) {}
                    }
                }
            }
        }
        
        return matchedDiskSet;
    }
    
    /**
     * Every branch, the default included, yields the trimmed input, so " 5" becomes "5" and "7"
     * stays "7".
     */
    private String parseRaidType(String input)
    {
        String type = null;
        
        switch(input.trim())
        {
            case "0":
                type = "0";
                break;
                
            case "1":
                type = "1";
                break;
            
            case "3":
                type = "3";
                break;
                
            case "5":
                type = "5";
                break;
                
            case "6":
                type = "6";
                break;
              
            case "10":
                type = "10";
                break;
                
            case "50":
                type = "50";
                break;
                
            case "60":
                type = "60";
                break;
                
            default:
                type = input.trim();
                break;
        }
        
        return type;
    }
}
