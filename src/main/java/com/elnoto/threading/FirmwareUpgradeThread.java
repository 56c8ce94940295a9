/*
 * Upgrades the firmware of one camera target and records how the upgrade ended. call re-reads the
 * target and skips it unless it is still Pending, then resolves credentials and reads the camera's
 * current version. It stops early if that version is missing or already matches the job's
 * firmware. Otherwise it runs pre-upgrade hooks on each VMS, starts the upgrade, and polls the
 * camera until the version changes or the recheck budget runs out; the post-upgrade hooks run on
 * both exits. After an offline check it files a reverted, offline, success or unexpected-version
 * event and marks the target Completed.
 */
package com.elnoto.threading;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.firmwareUpgrade.CameraDetailsFactory;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.platform.BeanHolder;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FirmwareUpgradeThread extends ThreadRunner.WorkerThread<FirmwareUpgradeDto.CameraTarget>
{
  private static Logger log = Logger.getLogger(FirmwareUpgradeThread.class);

  private CredentialService credentialService;
  /**
   * Number of extra version rechecks made when the first post-upgrade read still shows the start
   * version; each recheck waits at least one minute.
   */
  private static final int REVERT_COUNT = 10;

  private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
  private VmsFactory vmsFactory;
  private CameraDetailsFactory detailsFactory;

  private FwDeviceDao fwDeviceDao;
  private FwUpgradeJobDao fwUpgradeJobDao;
  /**
   * Used after the upgrade to decide whether the camera came back online.
   */
  private CameraInfo cameraInfo;

  public FirmwareUpgradeThread()
  {
    firmwareUpgradeEventTracker = BeanHolder.getBean(FirmwareUpgradeEventTracker.class);
    fwDeviceDao = BeanHolder.getBean(FwDeviceDao.class);
    fwUpgradeJobDao = BeanHolder.getBean(FwUpgradeJobDao.class);
    credentialService = BeanHolder.getBean(CredentialService.class);
    vmsFactory = BeanHolder.getBean(VmsFactory.class);
    detailsFactory = BeanHolder.getBean(CameraDetailsFactory.class);
    cameraInfo = BeanHolder.getBean(CameraInfo.class);
  }

  /**
   * Always throws InstantiationException; the runner builds workers with the no-argument
   * constructor.
   */
  @Deprecated
  public FirmwareUpgradeThread(FirmwareUpgradeDto firmwareUpgradeDto, final FirmwareUpgradeDto.CameraTarget target) throws InstantiationException
  {
    throw new InstantiationException("This is the old way to run job, see ThreadRunner/FirmwareUpgradeJob for updated way");
  }

	@Override
	 public FirmwareUpgradeDto.CameraTarget call() throws Exception
	 {
	    // A target aborted while it waited for a free worker is left as the abort marked it.
	    if (fwDeviceDao.refresh(workObj) == 0 || workObj.getStatus() != FirmwareUpgradeDto.JobStatus.Pending)
	    {
	      // A refresh result of zero also ends the work here, without touching the target.
	      return workObj;
	    }
	    FirmwareUpgradeDto job = fwUpgradeJobDao.queryForId(workObj.getJobId());
	    Camera camera = new Camera(workObj.getIpAddress());
	    camera.setManufacturer(workObj.getManufacturer());
	    DeviceCredentialDto dto = new DeviceCredentialDto(camera);
	    Credential credential = credentialService.getCredentials(dto);
	
	    if (credential == null)
	    {
	      log.debug("Could not get credentials for camera");
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NO_CREDENTIALS, job.getIdAsString() , "warn");
	      // Missing credentials are not fatal: after the NO_CREDENTIALS warning, empty credentials
	      // are used and the upgrade is still attempted.
	      credential = credentialService.getEmptyCredentials();
	    }
	
	    // Credentials are copied onto the target because upgradeFirmware receives the target, not
	    // the Credential.
	    workObj.setUsername(credential.getUsername());
	    workObj.setPassword(String.valueOf(credential.getProtectedPassword().getPassword()));
	
	    CameraDetailService detailService = detailsFactory.getCameraDetailService(camera);
	    // The detail service must also implement FirmwareUpgradeService, otherwise this cast
	    // throws ClassCastException out of call.
	    FirmwareUpgradeService firmwareUpgradeService = (FirmwareUpgradeService) detailService;
	
	    try
	    {
	      detailService.addDetails(camera, credential);
	    }
	    catch (UnsupportedOperationException e)
	    {
	      log.warn("Unsupported camera: " + camera.getIpAddr().getHostAddress());
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NOT_SUPPORTED, job.getIdAsString(), "error");
	    }
	    catch (Exception e)
	    {
	      // Other failures while reading details are only logged. The camera may then report no
	      // version, which the null check below turns into NO_START_VERSION.
	      log.error("", e);
	    }
	
	    workObj.setStartVersion(camera.getCameraFirmwareVersion());
	    // Marked InProgress and saved before the early exits below, so even a skipped camera
	    // passes through InProgress on its way to Completed.
	    workObj.setStatus(FirmwareUpgradeDto.JobStatus.InProgress);
	    fwDeviceDao.update(workObj);
	
	    if (workObj.getStartVersion() == null)
	    {
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.NO_START_VERSION, job.getIdAsString() , "error");
	      fwDeviceDao.updateStatusAsCompleted(workObj);
	      return workObj;
	    }
	    else if ((job.getFirmware().getVersion() != null) && job.getFirmware().getVersion().equals(workObj.getStartVersion()))
	    {
	      // The camera is already on the job's version, so nothing is flashed, yet the event is
	      // still filed at error level.
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.MATCHES_EXPECTED, job.getIdAsString(), "error");
	      fwDeviceDao.updateStatusAsCompleted(workObj);
	      return workObj;
	    }
	
	    log.debug("Toggle Recording required for Firmware Upgrade");
	    // The hooks run on every VMS object from a fresh createDmsClassObjects call; the matching
	    // postUpgrade loops also create new objects each time.
	    for (VmsClass vms : vmsFactory.createDmsClassObjects())
	    {
	      vms.preUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
	    }
	
	    try
	    {
	      firmwareUpgradeService.upgradeFirmware(workObj, job.getFirmware().getFilePath());
	    }
	    catch (Exception e)
	    {
	      log.error(CFUMEvents.START_FAILED.getEventName(), e);
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.START_FAILED, job.getIdAsString(), "error");
	
	      // On a failed start the hooks are undone here, because the finally block further down is
	      // not reached on this path.
	      for (VmsClass vms : vmsFactory.createDmsClassObjects())
	      {
	        vms.postUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
	      }
	      fwDeviceDao.updateStatusAsCompleted(workObj);
	      return workObj;
	    }
	
	    firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.STARTED, job.getIdAsString(), "info");
	
	    try
	    {
	      // First read after the upgrade: a one-minute wait, then up to three attempts to re-read
	      // the details.
	      waitForCameraDetails(detailService, camera, credential);
	
	      if (camera.getCameraFirmwareVersion().equals(workObj.getStartVersion()))
	      {
	            /*
	            The camera may still report the old firmware while the upgrade is in progress,
	            so check the version again several times before treating it as a reversion.
	          */
	        for (int count = 0; count < REVERT_COUNT; count++)
	        {
	          log.debug("Trying " + count + " time to verify if it is an actually reversion");
	          waitForCameraDetails(detailService, camera, credential);
	
	          if (!workObj.getStartVersion().equals(camera.getCameraFirmwareVersion()))
	          {
	            // Leaves as soon as the camera reports any version other than the start version.
	            // If all ten rechecks match, the start version becomes the final version.
	            break;
	          }
	        }
	      }
	
	      // Saved whether or not the version changed.
	      workObj.setFinalVersion(camera.getCameraFirmwareVersion());
	      fwDeviceDao.update(workObj);
	    }
	    finally
	    {
	      // Undo the pre-upgrade changes on the VMS side
	      for (VmsClass vms : vmsFactory.createDmsClassObjects())
	      {
	        // Also runs when waiting is interrupted, so the VMS side is restored before the
	        // exception leaves call.
	        vms.postUpgrade(InetAddressUtils.toUriString(camera.getIpAddr()));
	      }
	    }
	
	    // Give the camera some time to come up before we check for offline
	    Thread.sleep(TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
	
	    // Stats are gathered for a one-camera list before determineOnline uses them for the same
	    // camera.
	    cameraInfo.getStatsNeededForOfflineCheck(Collections.singletonList(camera));
	    cameraInfo.determineOnline(camera);
	
	    if (workObj.isReverted())
	    {
	      // A reverted camera that is also offline is filed under THREAD_TIMEOUT rather than
	      // REVERTED.
	      if (!camera.getOnline())
	      {
	        log.error("Camera[" + workObj.getIpAddress() + "] Upgrade failed and Camera is offline");
	        firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.THREAD_TIMEOUT, job.getIdAsString(), "error");
	      }
	      else
	      {
	        log.warn("Camera[" + workObj.getIpAddress() + "] Upgrade Reverted");
	        firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.REVERTED, job.getIdAsString(), "error");
	      }
	    }
	    else if (workObj.succeeded(job.getFirmware()))
	    {
	      log.info("Camera[" + workObj.getIpAddress() + "] Upgrade Succeeded");
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.SUCCESS, job.getIdAsString(), "info");
	    }
	    else
	    {
	      log.warn("Camera[" + workObj.getIpAddress() + "] Upgrade caused Unexpected Version");
	      firmwareUpgradeEventTracker.addEvent(camera, CFUMEvents.UNEXPECTED_VERSION, job.getIdAsString(), "error");
	    }
	
	    // Every path that gets this far ends Completed, whichever event was filed.
	    fwDeviceDao.updateStatusAsCompleted(workObj);
	    return workObj;
	 }


  /**
   * Sleeps one minute, then calls addDetails up to three times with a 15-second pause after each
   * failure. After the third failure it returns without throwing, so the camera keeps whatever the
   * last successful read set. In the worst case it sleeps 60 + 3 × 15 = 105 seconds, so the first
   * read plus ten rechecks in call can sleep 1155 seconds.
   */
  public static void waitForCameraDetails(CameraDetailService detailService, Camera camera, Credential credential) throws InterruptedException
  {
    Thread.sleep(TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));

    int i = 0;
    while (i < 3)
    {
      try
      {
        detailService.addDetails(camera, credential);
        break;
      }
      catch (Exception e)
      {
        // The pre-increment logs the attempts as 1, 2 and 3, and the pause still runs after the
        // third failure before the loop exits.
        log.info("Could not connect to camera after update, attempt " + ++i + "; waiting.", e);
        Thread.sleep(TimeUnit.MILLISECONDS.convert(15, TimeUnit.SECONDS));
      }
    }
  }
}
