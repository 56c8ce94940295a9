/*
 * Lists mounted file systems through Sigar, skips CD-ROM drives, and builds a Disk for each one
 * with its usage figures. For each disk it also adds details parsed from the text output of
 * Windows commands (vol and fsutil), which are run through Executor. A single Sigar instance is
 * opened for each call and closed in the finally block. A file system whose usage cannot be read
 * is left out. If the file system list itself fails, the method returns an empty list.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.DiskInfo;
import com.elnoto.v2.libraries.jsonobjects.Disk;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Class to return information about hard disk drives on Windows, using Sigar.
 */
@Deprecated
@Windows
@Default
@ApplicationScoped
public class DiskInfoWindows extends com.elnoto.v2.discovery.generic.DiskInfo {

    /**
     * The logger is named after the DiskInfo base class, so log entries appear under that name.
     */
    private static Logger log = CustomLoggerAwareLogger.getLogger(DiskInfo.class);

    @Override
    public List<Disk> getDiskList() {
        List<Disk> DiskList = new ArrayList<Disk>();
        // Each call opens its own Sigar handle, and the finally block releases it even when
        // listing fails.
        Sigar sigar = new Sigar();
        try {
            FileSystem[] filesystems = sigar.getFileSystemList();
            for (FileSystem fs : filesystems) {
                if (fs.getType() != FileSystem.TYPE_CDROM) { // do not care about cdrom
                    Disk disk = new Disk();
                    disk.setDeviceName(fs.getDevName());
                    disk.setDirectoryName(fs.getDirName());
                    disk.setFlags(fs.getFlags());
                    disk.setOptions(fs.getOptions());
                    disk.setSysTypeName(fs.getSysTypeName());
                    disk.setType(fs.getType());
                    disk.setTypeName(fs.getTypeName());
                    FileSystemUsage fsusage;
                    try {
                        // Usage is queried by device name. On failure the error is logged and the
                        // file system is skipped, so the result can hold fewer disks than were
                        // listed.
                        fsusage = sigar.getFileSystemUsage(fs.getDevName());
                    } catch (SigarException ex) {
                        log.error("", ex);
                        continue;
                    }
                    // The free and total Sigar figures are kilobytes and scaled to bytes, e.g.
                    // 2048 becomes 2,097,152. The read and write figures are already bytes.
                    disk.setFreeBytes(fsusage.getFree() * 1024L);
                    disk.setTotalBytes(fsusage.getTotal() * 1024L);
                    disk.setTotalBytesRead(fsusage.getDiskReadBytes());
                    disk.setTotalBytesWritten(fsusage.getDiskWriteBytes());
                    // Each of these three calls starts an external command for every disk, using a
                    // directory name such as "C:\".
                    disk.setDirtyBit(getDirtyValue(disk.getDirectoryName()));
                    disk.setEightDot3(get8Dot3(disk.getDirectoryName()));
                    disk.setHumanName(getHumanName(disk.getDirectoryName()));
                    DiskList.add(disk);
                }
            }
        } catch (SigarException ex) {
            log.error("", ex);
        } finally {
            sigar.close();
        }
        return DiskList;
    }

    private String getHumanName(String driveName) {
        // These hold the substring bounds so they can be printed if the parsing fails.
        Integer debugBegin = null, debugEnd = null;
        try {
            // Only the first character of the directory is used, so "C:\" runs "vol C:". Only the
            // first line of the output is examined.
            String tempStr = Executor.Exec("vol " + driveName.charAt(0) + ":");
            String firstLine = tempStr.split("\n")[0];
            if (firstLine.trim().endsWith("has no label.")) {
                return "Local Disk";
            }
            // The name is taken from after the first "is" up to, but not including, the final
            // character. For example, "Volume in drive C is Data\r" gives "Data". If "is" is
            // absent, the start index becomes 1.
            int substrBegin = firstLine.indexOf("is") + 2;
            int substrEnd = firstLine.length() - 1;
            debugBegin = substrBegin;
            debugEnd = substrEnd;
            String nameVal = firstLine.substring(substrBegin, substrEnd).trim();
            return nameVal;
        } catch (Exception e) {
            System.err.println("getHumanName substring(" + debugBegin + ", " + debugEnd + ")");
            log.error("", e);
        }
        return null;
    }

    /**
     * Runs fsutil dirty query <drive loc>
     */
    private String getDirtyValue(String driveName) {
        // On other operating systems no command runs and the method returns null.
        if (SystemUtils.IS_OS_WINDOWS) {
            String query = "fsutil dirty query ";
            // Every backslash is removed, so "C:\" becomes "C:" for the fsutil argument.
            String driveLetter = driveName.replace("\\", "");
            if (driveLetter.endsWith("\\")) {
                driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
            }
            String dirtyReply = Executor.Exec(query + driveLetter);
            // "NOT Dirty" is checked first. A reply containing neither phrase gives null.
            if (dirtyReply.contains("NOT Dirty")) {
                return "Not Dirty";
            } else if (dirtyReply.contains("is Dirty")) {
                return "Dirty";
            }
        }
        return null;
    }

    private String get8Dot3(String driveName) {
        if (SystemUtils.IS_OS_WINDOWS) {
            String query = "fsutil 8dot3name query ";
            String driveLetter = driveName.replace("\\", "");
            String eightDot3Reply = Executor.Exec(query + driveLetter);
            // Only these two exact phrases are recognized; any other reply returns null.
            if (eightDot3Reply.contains("8dot3 name creation is enabled")) {
                return "Enabled";
            } else if (eightDot3Reply.contains("8dot3 name creation is disabled")) {
                return "Disabled";
            }
        }
        return null;
    }

    /**
     * Scans the fsutil statistics output for the first line starting with "UserFileWriteBytes" and
     * decodes the text after the first colon. Long.decode accepts decimal or 0x hex, so "0x1000"
     * becomes 4096.
     */
    private Long getUserFileWriteBytes(String driveName) {
        if (SystemUtils.IS_OS_WINDOWS) {
            String query = "fsutil fsinfo statistics ";
            String driveLetter = driveName.replace("\\", "");
            String fsutilReply = Executor.Exec(query + driveLetter);
            try (Scanner scan = new Scanner(fsutilReply);) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    if (line.startsWith("UserFileWriteBytes")) {
                        String[] splitLine = line.split(":");
                        Long num = Long.decode(splitLine[1].trim());
                        return num;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works the same way as the method above, but for the "UserFileWrites" line. That prefix does
     * not match "UserFileWriteBytes", because the letters differ after "UserFileWrite".
     */
    private Long getUserFileWrites(String driveName) {
        if (SystemUtils.IS_OS_WINDOWS) {
            String query = "fsutil fsinfo statistics ";
            String driveLetter = driveName.replace("\\", "");
            String fsutilReply = Executor.Exec(query + driveLetter);
            try (Scanner scan = new Scanner(fsutilReply);) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    if (line.startsWith("UserFileWrites")) {
                        String[] splitLine = line.split(":");
                        Long num = Long.decode(splitLine[1].trim());
                        return num;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Works the same way for the "UserDiskWrites" counter line. The result is null off Windows or
     * when no line matches.
     */
    private Long getUserDiskWrites(String driveName) {
        if (SystemUtils.IS_OS_WINDOWS) {
            String query = "fsutil fsinfo statistics ";
            String driveLetter = driveName.replace("\\", "");
            String fsutilReply = Executor.Exec(query + driveLetter);
            try (Scanner scan = new Scanner(fsutilReply);) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine();
                    if (line.startsWith("UserDiskWrites")) {
                        String[] splitLine = line.split(":");
                        Long num = Long.decode(splitLine[1].trim());
                        return num;
                    }
                }
            }
        }
        return null;
    }

}
