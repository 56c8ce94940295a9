/*
 * Builds four retention histograms per partition: file count and total bytes, each bucketed by
 * modification date and by creation date. Each partition first passes a filter on null fields,
 * filesystem type and name. It then gets a retention service that supplies the x/y values: a
 * NAS-backed one for network shares, an MFT-backed one otherwise. One timer covers the whole run
 * and one timer keyed by drive letter covers each partition. A failure on one partition is logged
 * and the loop moves on, so the list holds histograms only for partitions that completed.
 */
package com.elnoto.v2.discovery.windows;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.libraries.types.FilePath;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.retentionServices.MftService;
import com.elnoto.retentionServices.NasService;
import com.elnoto.retentionServices.RetentionService;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.FileNotFoundException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NtfsRetention
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NtfsRetention.class.getName());

    public static final int DEFAULT_NUM_DAYS = 365;
    /**
     * Computed once at class initialization as that moment minus DEFAULT_NUM_DAYS days, so the
     * cutoff stays fixed for the life of the loaded class.
     */
    public static final Date DEFAULT_CUTOFF_DATE;
    static
    {
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, -1 * DEFAULT_NUM_DAYS);
        DEFAULT_CUTOFF_DATE = cal.getTime();
    }

    /**
     * Matches a substring of the lowercased filesystem name, so values such as "NTFS" or "ntfs-3g"
     * both pass; the filesystem must be non-null, which the caller checks first.
     */
    public static boolean allowFileSystem(Partition partition)
    {
        if (partition.getFilesystem().toLowerCase().contains("ntfs"))
        {
            return true;
        }
        else if (partition.getFilesystem().toLowerCase().contains("nas"))
        {
            return true;
        }
        return false;
    }

    public static List<Histogram> generateGeneralHistograms(Collection<Partition> partitions)
    {
        List<Histogram> allHists = new ArrayList<Histogram>();
        RuntimeService runtimeService = new RuntimeService();
        runtimeService.startTimer(NtfsRetention.class.getSimpleName() + "#generateGeneralHistograms");
        for (Partition partition : partitions)
        {
            // The null checks come first because short-circuit evaluation then keeps
            // allowFileSystem and startsWith from dereferencing a null partition, filesystem or
            // name.
            if((partition==null) || 
                (partition.getFilesystem()==null) || 
                (partition.getName()==null) || 
                !allowFileSystem(partition) ||
                    // Some mount points are reported as being at root, like "\hbfs"; those are skipped
                partition.getName().startsWith("\\"))
            {
                if(partition == null)
                {
                    NtfsHistogramJob.getHistLogger().info("Skipping partition because it was null");
                }
                else
                {
                    NtfsHistogramJob.getHistLogger().info("Skipping " + partition.getName() + " - " + partition.getDirectory().getAsStringWithNoSlash() + " - " + partition.getFilesystem());
                }
                continue;
            }

            NtfsHistogramJob.getHistLogger().info("Doing: " + partition.getDirectory().getAsStringWithNoSlash());
            // This check runs before the per-drive timer starts, so a skipped partition leaves no
            // open timer.
            if (partition.getDirectory().getAsStringWithNoSlash().isEmpty())
            {
                NtfsHistogramJob.getHistLogger().info("Why is this getDirectory name empty thing here? Does it ever run?");
                continue;
            }

            String driveLetter = partition.getDirectory().getAsStringWithNoSlash();

            // The timer is printed and closed after the try/catch, so timing is logged even when
            // histogram generation throws.
            runtimeService.startTimer(driveLetter);

            NtfsHistogramJob.getHistLogger().info("Starting NTFS Hist run for: " + driveLetter);

            log.debug("drive letter type: " + partition.getMountName());
            try
            {
                RetentionService retentionService;
                // Here the NAS test is an exact, case-insensitive "nas", while allowFileSystem
                // accepts any name containing it. A name like "xnas" with a non-NAS mount name
                // therefore goes to MftService. The Java literal adds two backslashes, forming a
                // UNC path from the mount name.
                if (FilePath.isNAS(partition.getMountName()) || partition.getFilesystem().toLowerCase().equals("nas"))
                {
                    log.debug(driveLetter + "is NAS");
                    retentionService = new NasService("\\\\" + partition.getMountName());
                }
                else
                {
                    retentionService = new MftService(driveLetter);
                }

                // file count by mod date
                Histogram fileCountHistMod = new Histogram("Filecount by Modification Date", driveLetter, "Date", "Number of Files");
                fileCountHistMod.setXyValues(retentionService.countModXYValues());

                Histogram fileCountHistCreat = new Histogram("Filecount by Create Date", driveLetter, "Date", "Number of Files");
                fileCountHistCreat.setXyValues(retentionService.countCreatXYValues());

                // file size by mod date
                Histogram fileSizeHistMod = new Histogram("Filesize by Modification Date", driveLetter, "Date", "Bytes");
                fileSizeHistMod.setXyValues(retentionService.sizeModXYValues());

                Histogram fileSizeHistCreat = new Histogram("Filesize by Create Date", driveLetter, "Date", "Bytes");
                fileSizeHistCreat.setXyValues(retentionService.sizeCreateXYValues());

                // The compound += casts each partial sum back to long, truncating at every step:
                // values 1.9 then 2.9 give 0+1.9 -> 1, then 1+2.9 -> 3.
                long sum = 0;
                for (Map.Entry<String, Double> histVal : retentionService.sizeModXYValues().entrySet())
                {
                    sum += histVal.getValue();
                }

                long filecount = 0;
                for (Map.Entry<String, Double> histVal : retentionService.countModXYValues().entrySet())
                {
                    filecount += histVal.getValue();
                }

                NtfsHistogramJob.getHistLogger().info("Bytes for " + driveLetter + ": " + NumberFormat.getNumberInstance(Locale.US).format(sum));
                NtfsHistogramJob.getHistLogger().info("Files for " + driveLetter + ": " + NumberFormat.getNumberInstance(Locale.US).format(filecount));

                // The histograms are added only after all four are built and both totals computed,
                // so a partition that throws partway contributes none.
                allHists.add(fileCountHistMod);
                allHists.add(fileCountHistCreat);
                allHists.add(fileSizeHistMod);
                allHists.add(fileSizeHistCreat);

            }
            catch (FileNotFoundException fnfex)
            {
                // This case is handled separately so the log also says whether the drive path
                // exists at all.
                NtfsHistogramJob.getHistLogger().error("MFT couldn't start for " + partition.getDirectory().getAsStringWithNoSlash() + " and does the drive exist: " + FileSystemUtils.FileExists(partition.getDirectory().getAsStringWithNoSlash()), fnfex);
            }
            catch (Exception ex)
            {
                // Yes, this catches all errors, this is important so it doesn't prevent running for all the other devices.
                NtfsHistogramJob.getHistLogger().error("Histogram exceptioned for " + partition.getDirectory().getAsStringWithNoSlash(), ex);
            }
            
            // The value from printTime is treated as milliseconds, and TimeUnit.convert truncates
            // to whole minutes: 119999 ms gives 1.0.
            double minutesTaken = TimeUnit.MINUTES.convert(runtimeService.printTime(driveLetter, "RETENTION"), TimeUnit.MILLISECONDS);
            NtfsHistogramJob.getHistLogger().info(driveLetter + " - " + minutesTaken + " mins");
            
            runtimeService.closeTimer(driveLetter);
        }
        // Reports the elapsed time of the whole loop under the timer started before the first
        // partition.
        runtimeService.printTime(NtfsRetention.class.getSimpleName() + "#generateGeneralHistograms", "All Hists Completed");
        return allHists;
    }

}
