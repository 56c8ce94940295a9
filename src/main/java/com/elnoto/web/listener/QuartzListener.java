/*
 * Starts the application's background work when the web context comes up and stops the Quartz
 * scheduler when it goes down. Startup first starts two self-managing jobs, then registers three
 * cron jobs with the injected scheduler and starts it. It then marks firmware upgrades still
 * recorded as in progress as completed, records an event for each, and runs the firmware upgrade
 * runner once. Scheduling must happen before the scheduler starts for the cron triggers to fire.
 */
package com.elnoto.web.listener;

import com.cysalio.quartz.GarbageCollectionJob;
import com.cysalio.quartz.NtfsHistogramJob;
import com.cysalio.quartz.SnmpTrapRefreshJob;
import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.libraries.quartz.TrimLogJob;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.v2.fastpolling.TriggerJobsPoll;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.core.QuartzSchedulerResources;

@WebListener
public class QuartzListener implements ServletContextListener {

  private static Logger log = Logger.getLogger(QuartzListener.class.getName());

  @Inject
  private RAConfigService configService;

  @Inject
  private Scheduler scheduler;

  @Inject
  private SnmpTrapRefreshJob snmpRefreshJob;

  @Inject
  private TriggerJobsPoll triggerJobsPoll;

  @Inject
  private FirmwareUpgradeRunner firmwareUpgradeRunner;
  
  @Inject
  private FwDeviceDao fwDeviceDao;
  
  @Inject
  private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
  
  @Override
  public void contextInitialized(ServletContextEvent sce) {

    log.debug("------- Initializing ----------------------");
    Thread x = Thread.currentThread();
    x.getName();

    try {
      log.debug("------- Initialization Complete -----------");

      try {
        // Each of these two jobs starts in its own try block, so a failure in one is logged and
        // the other still starts.
        triggerJobsPoll.startJob();
      } catch (Exception e2) {
        log.error("", e2);
      }

      try {
        snmpRefreshJob.startJob();
      } catch (Exception e2) {
        log.error("", e2);
      }

      /*
       * Job 3 - Log Trimming
       */
      log.debug("---Sched Job3");
      // The trigger's forJob name and group must match this identity exactly, or scheduling the
      // pair fails.
      JobDetail job3 =
          JobBuilder.newJob(TrimLogJob.class).withIdentity("job3", "group3").build();

      // Quartz cron fields are seconds, minutes, hours, day of month, month, day of week, so this
      // fires at 02:00:00 every day.
      String scheduleTime3 = "0 0 2 * * ?";
      Trigger trig3 = TriggerBuilder.newTrigger().withIdentity("thirdtrigger", "group3")
          .withSchedule(CronScheduleBuilder.cronSchedule(scheduleTime3)).forJob("job3", "group3")
          .build();

      scheduler.scheduleJob(job3, trig3);

      /*
       * Job 4 - NTFS Histogram
       */
      log.debug("---Sched Job4");
      String ntfsJobName = "ntfsJob";
      String ntfsJobGroup = "ntfsJobGroup";
      String ntfsTriggerName = "ntfsJobTriggerName";

      JobDetail ntfsJob =
          JobBuilder.newJob(NtfsHistogramJob.class).withIdentity(ntfsJobName, ntfsJobGroup).build();

      // By default the histogram runs at 03:00, 05:00 and 07:00 each day; when the config flag is
      // set it is replaced by a single daily run at 04:30.
      ScheduleBuilder ntfsSchedule = CronScheduleBuilder.cronSchedule("0 0 3,5,7 * * ?");
      if (configService.shouldHistogramRunAfterRestart()) {
        ntfsSchedule = CronScheduleBuilder.dailyAtHourAndMinute(4, 30);
      }

      Trigger ntfsTrigger = TriggerBuilder.newTrigger().withIdentity(ntfsTriggerName, ntfsJobGroup)
          .withSchedule(ntfsSchedule).forJob(ntfsJobName, ntfsJobGroup).build();

      // The job's key is handed to NtfsHistogramJob before the job is scheduled.
      NtfsHistogramJob.setJobKey(ntfsJob.getKey());
      scheduler.scheduleJob(ntfsJob, ntfsTrigger);

      /*
       * Job 5 - Garbage Collection
       */
      log.debug("---Sched Job5");
      String gcJobName = "gcJob";
      String gcJobGroup = "group5";
      String gcTriggerName = "gcTrigger";

      JobDetail gcJob =
          JobBuilder.newJob(GarbageCollectionJob.class).withIdentity(gcJobName, gcJobGroup).build();

      // Fires at minute 0, second 0 of every hour.
      String gcSchedule = "0 0 * * * ?";

      Trigger gcTrigger = TriggerBuilder.newTrigger().withIdentity(gcTriggerName, gcJobGroup)
          .withSchedule(CronScheduleBuilder.cronSchedule(gcSchedule)).forJob(gcJobName, gcJobGroup)
          .build();

      scheduler.scheduleJob(gcJob, gcTrigger);

      QuartzSchedulerResources s = new QuartzSchedulerResources();
      s.setMakeSchedulerThreadDaemon(true);
			// Triggers registered above only begin firing once the scheduler is started here.
			scheduler.start();

			log.debug("---Sched Started");
      
			log.debug("-- Starting firmware upgrade Job--");
      
      // Cancel firmware upgrades that were still in progress before the restart
      try {                
        // For each device, a successful status update records CANCELLED_ON_RESTART, while an
        // SQLException records ABORT_FAILED instead; the loop continues either way. After the loop
        // the runner is called directly with a null context rather than through the scheduler.
        List<FirmwareUpgradeDto.CameraTarget> inProgressDevices = fwDeviceDao.getAllInProgressDevices();
        for(FirmwareUpgradeDto.CameraTarget device : inProgressDevices) {
          Camera camera = new Camera(device.getIpAddress());
          try {
            fwDeviceDao.updateStatusAsCompleted(device);

            firmwareUpgradeEventTracker
                .addEvent(camera, CFUMEvents.CANCELLED_ON_RESTART, device.getJobId().toString(), "error");
          } catch (SQLException e) {
            log.error("Could not cancel InProgress Camera after RA restart", e);
            
            firmwareUpgradeEventTracker
                .addEvent(camera, CFUMEvents.ABORT_FAILED, device.getJobId().toString(), "error");
          }
        }
        
        // kick off the firmware upgrade runner
        firmwareUpgradeRunner.execute((JobExecutionContext) null);         
      } catch (Exception e) {
        // Any failure reading in-progress devices or running the runner is logged here without
        // affecting the already started scheduler.
        log.error("Exception in firmware upgrade job after restart", e);
      }
      
      
    } catch (Exception ex) {
      // An exception thrown while scheduling jobs skips every later step, including scheduler
      // start and the firmware cleanup, and only its message is printed.
      System.err.println(ex.getMessage());
    }

  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    try {
      scheduler.shutdown();
      // Waits one second after shutdown is requested before logging.
      Thread.sleep(1000);
      log.debug("------- Scheduler Killed -----------------");
    } catch (SchedulerException | InterruptedException ex) {
      System.err.println(ex.getMessage());
    }
  }

}
