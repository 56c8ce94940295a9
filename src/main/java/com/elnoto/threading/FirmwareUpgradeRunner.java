/*
 * Quartz job that, on each trigger, picks the oldest queued firmware upgrade job and fans its
 * pending camera targets out to a ThreadRunner worker pool, one FirmwareUpgradeThread per target.
 * The pool size comes from the job's safe batch size, while the per-thread and pool timeouts are
 * fixed once after injection. Each worker is wrapped in a FirmwareFuture whose success, timeout
 * and failure callbacks all mark the target Completed in the database; timeouts and failures are
 * also filed as error events. A job with no targets is deleted, and the next job is tried in the
 * same run.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * This class will be used by the scheduler to run Firmware Upgrades.
 */
@Default
@ApplicationScoped
public class FirmwareUpgradeRunner extends ThreadRunner<FirmwareUpgradeDto.CameraTarget> implements Job
{
  /**
   * Per-worker limit of 20 minutes and whole-pool limit of 1 day, both applied in prepare.
   */
  private static final long THREAD_TIMEOUT = 20;
  private static final TimeUnit THREAD_UNITS = TimeUnit.MINUTES;
  private static final long POOL_TIMEOUT = 1;
  private static final TimeUnit POOL_UNITS = TimeUnit.DAYS;

  @Inject
  private FwUpgradeJobDao fwUpgradeJobDao;

  @Inject
  private FwDeviceDao deviceDao;

  /**
   * Runs after injection, so the timeouts are in place before the scheduler first calls execute.
   */
  @PostConstruct
  private void prepare()
  {
    setThreadTimeout(THREAD_TIMEOUT, THREAD_UNITS);
    setPoolTimeout(POOL_TIMEOUT, POOL_UNITS);
  }

  /**
   * Runs the pending firmware upgrades of the oldest queued job, using the job's batch size as pool size.
   *
   * @param context - unused.
   */
  @Override
  public void execute(JobExecutionContext context)
  {
    log.debug("Executing Firmware Upgrade Job");

    FirmwareUpgradeDto firmwareJob = fwUpgradeJobDao.getFirstJobByDate();

    if (firmwareJob == null)
    {
      log.debug("No Job to Run");
      return;
    }

    try
    {
      FirmwareUpgradeDto.JobStatus jobStatus = deviceDao.getCalculatedJobStatus(firmwareJob.getId());
      if (jobStatus.equals(FirmwareUpgradeDto.JobStatus.NotExist))
      {
        log.error("Job " + firmwareJob.getId() + " has no targets and will be removed");
        fwUpgradeJobDao.delete(firmwareJob);
        log.debug("Rerun to check for other queued jobs");
        // The cast selects this Quartz overload over the inherited execute(Collection), which a
        // bare null would make ambiguous. Each consecutive job with no targets adds one nested
        // call.
        execute((JobExecutionContext) null);
        return;
      }
    }
    catch (SQLException e)
    {
      // A failed status check is only logged, and the job then runs as if it had targets.
      log.error("SQL Exception checking if job does not exist", e);
    }

    // Set before execute(targets) so that this run's pool uses the job's batch size.
    setPoolSize(firmwareJob.getSafeBatchSize());

    Collection<FirmwareUpgradeDto.CameraTarget> targets = deviceDao.getAllPendingDevices(firmwareJob.getId());

    log.info("Starting FirmwareRunner for job - " + firmwareJob.getId());
    execute(targets);
  }

  @Override
  protected WorkerThread<FirmwareUpgradeDto.CameraTarget> getWorkerThread()
  {
    // Returns a fresh worker on every call.
    return new FirmwareUpgradeThread();
  }

  @Override
  protected TimedFuture<FirmwareUpgradeDto.CameraTarget> getTimedFuture(WorkerThread<FirmwareUpgradeDto.CameraTarget> thread)
  {
    return new FirmwareFuture(thread);
  }

  protected static class FirmwareFuture extends TimedFuture<FirmwareUpgradeDto.CameraTarget>
  {
    /**
     * Looked up from BeanHolder each time a future is built, since this static nested class has no
     * injected fields.
     */
    private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
    private FwDeviceDao fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);

    FirmwareFuture(ThreadRunner.WorkerThread<FirmwareUpgradeDto.CameraTarget> thread)
    {
      super(thread);
    }

    @Override
    protected void onSuccess(FirmwareUpgradeDto.CameraTarget target)
    {
      updateDeviceAsCompleted(target);
      log.info("Firmware thread completed for target - " + target);
    }

    @Override
    protected void onTimeout(FirmwareUpgradeDto.CameraTarget target)
    {
      // Files a THREAD_TIMEOUT error for the camera before closing the target, so a timed-out
      // upgrade still leaves an event.
      firmwareUpgradeEventTracker.addEvent(new Camera(target.getIpAddress()), CFUMEvents.THREAD_TIMEOUT, target.getJobId().toString(), "error");
      updateDeviceAsCompleted(target);
      log.warn("Firmware thread timed out for target - " + target);
    }

    @Override
    protected void onFailure(ExecutionException e, FirmwareUpgradeDto.CameraTarget target)
    {
      firmwareUpgradeEventTracker.addEvent(new Camera(target.getIpAddress()), e, target.getJobId().toString(), "error");
      updateDeviceAsCompleted(target);
      log.error("Exception running Firmware thread for target - " + target, e);
    }
    
    /**
     * Every outcome ends here, forcing the target to Completed whatever status the worker left. A
     * failed update is logged and swallowed, so the callbacks never throw SQLException.
     */
    private void updateDeviceAsCompleted(FirmwareUpgradeDto.CameraTarget target)
    {
      try
      {
        target.setStatus(FirmwareUpgradeDto.JobStatus.Completed);
        fwDeviceDao.update(target);
      }
      catch (SQLException e)
      {
        log.error("Exception in updating job status as completed", e);
      }
    }
  	
  }
}
