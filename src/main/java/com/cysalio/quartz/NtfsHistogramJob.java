package com.cysalio.quartz;

import com.cysalio.utils.MftRetentionGrabberUtil;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.ProcessUtils;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.windows.NtfsRetention;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

@ApplicationScoped
public class NtfsHistogramJob implements Job {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NtfsHistogramJob.class.getName());
    /**
     * Static and shared by all instances. It must be set through setJobKey before isRunning meets
     * any executing job, or jobkey.getName() throws.
     */
    private static JobKey jobkey;

    @Inject
    private ConfigDao dao;

    @Inject
    private VolumeInfo volumeInfo;

    @Inject
    private RAConfigService configService;

    @Inject
    private VmsFactory vmsFac;

    @Inject
    private Scheduler scheduler;

    @Inject
    private Instance<VmsClass> vmsClasses;

    public static void setJobKey(JobKey jobkey){
        NtfsHistogramJob.jobkey = jobkey;
    }

    /**
     * Manual run that skips the once-per-day check. Exceptions are logged, not thrown.
     */
    public void trigger(){
        try {
            histogramSetupAndTeardown(true);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Matches executing jobs by name and group, ignoring case. A scheduler error is logged and
     * reported as not running.
     */
    public boolean isRunning(){

        try {
            List<JobExecutionContext> currentJobs = scheduler.getCurrentlyExecutingJobs();

            for(JobExecutionContext jobCtx : currentJobs){
                String thisJobName = jobCtx.getJobDetail().getKey().getName();
                String thisGroupName = jobCtx.getJobDetail().getKey().getGroup();

                if(jobkey.getName().equalsIgnoreCase(thisJobName) &&
                        jobkey.getGroup().equalsIgnoreCase(thisGroupName)){

                    return true;

                }
            }
        } catch (SchedulerException ex) {
            log.error("", ex);
        }

        return false;

    }

    /**
     * The suffix gives this logger a name distinct from the class logger.
     */
    public static CustomLoggerAwareLogger getHistLogger(){
        return CustomLoggerAwareLogger.getLogger(NtfsHistogramJob.class.getName() + " ASYNC");
    }

    public static CustomLoggerAwareLogger getVmsHistLogger(){
        return CustomLoggerAwareLogger.getLogger(NtfsHistogramJob.class.getName() + "Vms Histogram ASYNC");
    }

    public static CustomLoggerAwareLogger getHmftLogger(){
        return CustomLoggerAwareLogger.getLogger(MftRetentionGrabberUtil.class.getName() + " ASYNC");
    }

    /**
     * Scheduled runs go through the once-per-day check.
     */
    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        histogramSetupAndTeardown(false);
    }

    private void histogramSetupAndTeardown(boolean force){
        if (!force) {
            Date lastCompletedDate = configService.getTimeHistogramFinished();
            Date now = new Date();

            // Compares day of month, month and year in the default time zone. A null completion
            // time counts as never finished, so the run goes ahead. A run that started today but
            // never recorded completion also runs again.
            if(lastCompletedDate == null || now.getDate() != lastCompletedDate.getDate() ||
                    now.getMonth() != lastCompletedDate.getMonth() ||
                    now.getYear() != lastCompletedDate.getYear()) {
                log.debug("Begin Histogram: " + now);

            } else {
                log.debug("Skipping hist run at " + now + " because it was last run the same day at " + lastCompletedDate);
                return;
            }
        }

        getHistLogger().info("Hist Log Created - " + new Date());
        getVmsHistLogger().info("VMS Hist Log Created - " + new Date());
        getHmftLogger().info("HMFT Log Created - " + new Date());

        try {

            runHistograms();

        } catch (Exception e) {
            getHistLogger().error("Exceptioned top level of histogram", e);
        } finally {
            flushHistogramLogs();
        }
    }

    /**
     * Synchronized on this instance. Any failure is logged and written to
     * SuperHistExceptionFile.txt, never rethrown.
     */
    private synchronized void flushHistogramLogs() {
        try {
            dao.deleteKeyAndValue("STORSTAC_SUCCESS_DEBUG2");
            log.debug("HMFT LOG");

        } catch (Exception e) {
            getHistLogger().error("Exception in hist", e);
            log.error("", e);
            FileSystemUtils.WriteTextFile("SuperHistExceptionFile.txt", FormatUtils.formatExceptionToString(e));
        }
    }

    private void runHistograms(){
        // The start time is recorded first. Completion is written only at the end, and that is
        // what the daily check reads.
        configService.updateLastHistogramTimeStarted();
        getHistLogger().info("Histogram started: " + new Date());
        log.debug("ITS TIME FOR THE HISTOGRAM LETS DO THIS: " + new Date());
        flushHistogramLogs();

        try {
            // A failure in the general histograms is logged, and the per-VMS step still runs.
            Collection<Partition> SigarDisks = volumeInfo.getPartitions();
            @SuppressWarnings("deprecation")
            List<Histogram> histograms = NtfsRetention.generateGeneralHistograms(SigarDisks);
            configService.updateHistogramDataInDB(histograms);
        } catch (Exception e) {
            log.error("", e);
            getHistLogger().error("Exception around general histogram", e);
        }
        flushHistogramLogs();

        try {

            try {
                RuntimeService runtimeService = new RuntimeService();
                // One map is threaded through every VMS: each call receives the previous result
                // and returns the map used next.
                Map<InetAddress, Camera> ipToCameraMapV2 = new HashMap<>();
                for (VmsClass vms : vmsClasses) {
                    getHistLogger().info("Running V2 VMS Hist: " + vms.getClass().getSimpleName());
                    log.debug("<======== Starting V2 Retention for " + vms.getClassName());
                    flushHistogramLogs();

                    runtimeService.startTimer(vms.getClassName().toUpperCase());
                    try {
                        // If this throws, the map keeps its previous value for the VMSes that
                        // follow.
                        ipToCameraMapV2 = vms.getDeviceDataFromDms(ipToCameraMapV2);
                        vms.calculateRetentionHistogramsPerCamera(ipToCameraMapV2);
                    } catch (UnsupportedOperationException e) {
                        // not supported by this VMS, skip it
                    } catch (Exception ex) {
                        // Other failures affect only this VMS; the loop moves on.
                        getHistLogger().error("Exception parsing vms", ex);
                    }
                    flushHistogramLogs();
                    runtimeService.printTime(vms.getClassName().toUpperCase(), "Finished V2 Ret");
                }
                // Saved once after all VMSes, so an exception that escapes the loop skips the
                // save.
                configService.setCameraRetentionDataInDB(ipToCameraMapV2);
            } catch (Exception e) {
                log.error("", e);
                getHistLogger().error("Exception in V2 histograms", e);
                flushHistogramLogs();
            }

        } catch (Exception ex) {
            log.error("", ex);
            getHistLogger().error("Exception somewhere in the histogram stuff", ex);
            flushHistogramLogs();
        }

        getHistLogger().info("Histogram completed: " + new Date());

        flushHistogramLogs();

        // Written even when earlier steps failed, since those failures were caught. The daily
        // check then skips the rest of the day.
        configService.updateLastHistogramTimeCompleted();

        // Kills processes by name after every run that reaches this point.
        ProcessUtils.killProcessesByName("hmft.exe");
        ProcessUtils.killProcessesByName("hnas.exe");
    }
}
