package com.elnoto.api.controllers;

import com.cysalio.utils.FirmwareUpgradeEventTracker;
import com.elnoto.api.json.FirmwareRequest;
import com.elnoto.api.json.JobStatusRequest;
import com.elnoto.api.json.JobStatusResponse;
import com.elnoto.api.json.JsonResponse;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.CameraTarget;
import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;
import com.elnoto.db.firmware.FirmwareUpgradeDto.RATarget;
import com.elnoto.db.firmware.FwDeviceDao;
import com.elnoto.db.firmware.FwUpgradeJobDao;
import com.elnoto.libraries.vnnjsonobjects.CFUMEvents;
import com.elnoto.threading.FirmwareUpgradeRunner;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.File;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

@WebServlet(urlPatterns="/firmware/*")
@MultipartConfig
public class FirmwareController extends Controller {
	
	@Inject private Logger log;
	@Inject private FwUpgradeJobDao firmwareUpgradeDao;
	@Inject private FwDeviceDao deviceDao;
	@Inject private FirmwareUpgradeEventTracker firmwareUpgradeEventTracker;
	@Inject private FirmwareUpgradeRunner firmwareUpgradeRunner;


	
	@Api
	public JsonResponse sendFirmware(FirmwareCommand cmd) {
		JsonResponse response = new JsonResponse();
		try {
			log.info("Received request: " + cmd.request);
			log.info("Received file from request: " + cmd.getFile());
			log.info("Received job from request: " + cmd.getJobDetails());
			log.info("Received target from request: " + cmd.getTargetDetails());

			FirmwareUpgradeDto job = cmd.getJobDetails();
			// The path is stored on the firmware object before isFileVerified is called on it.
			job.getFirmware().setFilePath(cmd.getFile().getPath());
			if (job.getFirmware().isFileVerified()) {
				// A new job is stored when its id is absent, when the job table is empty, or when
				// the existing job's derived status is no longer Pending. For example, a
				// resubmitted job 7 still Pending skips insertion but still reaches the runner
				// call below.
				if (firmwareUpgradeDao.queryBuilder().where().eq("id", job.getId()).countOf() == 0 || firmwareUpgradeDao.queryBuilder().countOf() == 0
						|| !deviceDao.getCalculatedJobStatus(job.getId()).equals(JobStatus.Pending)) {
					List<FirmwareUpgradeDto> currentJobs = firmwareUpgradeDao.queryForAll();
					// Jobs whose devices derive as Completed or NotExist are removed together with
					// their CameraTarget rows, which are selected by jobId. This can include an
					// earlier completed row with the same id as the incoming job.
					for ( FirmwareUpgradeDto dto: currentJobs) {
						JobStatus jobStatus = deviceDao.getCalculatedJobStatus(dto.getId());
						if (jobStatus.equals(JobStatus.Completed) || jobStatus.equals(JobStatus.NotExist)) {
							firmwareUpgradeDao.delete(dto);
							List<CameraTarget> completedDevices = deviceDao.queryBuilder().where().eq("jobId",dto.getId()).query();
							deviceDao.delete(completedDevices);
						}
					}
					firmwareUpgradeDao.create(job); // After the previous check to delete completed jobs
					RATarget raTarget = cmd.getTargetDetails();
					List<CameraTarget> devices = raTarget.getTargets();

					// Each target is tied to the new job's id and starts as Pending, which is what
					// getCalculatedJobStatus reads for this job.
					for(CameraTarget device:devices) {
						device.setJobId(job.getId());
						device.setStatus(JobStatus.Pending);
						deviceDao.create(device);
					}
				}
				// The runner is called directly on the request thread with a null context, whether
				// or not a new job was stored above.
				firmwareUpgradeRunner.execute((JobExecutionContext) null);

			} else {
				response.setError("Failed to verify firmware file signature");
			}
		} catch(SQLException e) {
			log.error("Exception checking firmware response for API#sendFirmware",e);
			response.setError(e.getMessage());
		}
		return response;
	}
	
	@Api 
	public JobStatusResponse getJobStatus(StatusCommand statusCommand) {
		JobStatusResponse response  = new JobStatusResponse();
		log.debug("got jobId: " + statusCommand.validatedRequest.getJobId());
		try {
			// A null derived status means no status could be calculated, and any exception here is
			// reported by its message alone.
			JobStatus jobStatus = deviceDao.getCalculatedJobStatus(statusCommand.validatedRequest.getJobId());
			if (jobStatus != null)
				response.addJobStatus(jobStatus);
			else 
				response.setError("Unknown Job Status");
		} catch(Exception e) {
			response.setError(e.getMessage());
		}
		return response;
	}
	
	@Api 
	public JobStatusResponse requestAbort(StatusCommand abortRequestCommand) {
		JobStatusResponse response = new JobStatusResponse();
		log.debug("got abort request for jobId: " + abortRequestCommand.validatedRequest.getJobId());
		Long jobToAbort = abortRequestCommand.validatedRequest.getJobId();
		// Each pending device is flagged as aborted and set to Completed. A failed update records
		// ABORT_FAILED for that camera and moves on to the next device instead of stopping.
		List<CameraTarget> pendingDevices = deviceDao.getAllPendingDevices(jobToAbort);
		for(CameraTarget deviceToAbort : pendingDevices) {
			Camera camera = new Camera(deviceToAbort.getIpAddress());
			try {
				deviceToAbort.setAborted(true);
				deviceToAbort.setStatus(JobStatus.Completed);
				deviceDao.update(deviceToAbort);
				firmwareUpgradeEventTracker.addEvent(camera,CFUMEvents.CANCELLED, jobToAbort.toString(),"info");
			} catch (SQLException e) {
				firmwareUpgradeEventTracker.addEvent(camera,CFUMEvents.ABORT_FAILED, jobToAbort.toString(),"error");
				log.error("Error in updating device table status", e);
			}
		}
		
		// jobStatus stays null if the status query fails, which sends the request into the failure
		// branch below.
		JobStatus jobStatus = null;
		try {
			jobStatus = deviceDao.getCalculatedJobStatus(jobToAbort);
			response.addJobStatus(jobStatus);
		} catch (SQLException e) {
			log.error("Exception querying Job Status", e);
		}

		// The abort counts as successful only when every device now derives as Completed. For
		// example, one device whose update failed stays Pending, so the whole abort is reported as
		// failed.
		if(jobStatus == null || !(jobStatus.equals(JobStatus.Completed)) ) {
			firmwareUpgradeEventTracker.addEvent(CFUMEvents.ABORT_FAILED, jobToAbort );
			response.setError("Failed to abort, job status is not " + JobStatus.Completed );
		}
		return response;
	}
	
	
	/**
	 * validate rejects a request that lacks a file, job details or target details. The getters
	 * assume validate has already passed and read the cached FirmwareRequest without further
	 * checks.
	 */
	public static class FirmwareCommand extends Command {
		private FirmwareRequest validatedRequest;

		public File getFile() {
			return validatedRequest.getFile();
		}
		
		public FirmwareUpgradeDto getJobDetails() {
			return validatedRequest.getJobDetails();
		}
		
		public RATarget getTargetDetails() {
			return validatedRequest.getTargetDetails();
		}
		
		public void validate() {
			log.info("request: "+ request);
			if( request == null || !(request instanceof FirmwareRequest) ) 
				throw new InvalidParameterException("Request in MultiPartTestCommand is missing or of an invalid type");
			validatedRequest = (FirmwareRequest) request;
			if( validatedRequest.getFile() == null )
				throw new InvalidParameterException("File not received in MultiPart request");
			if( !validatedRequest.hasJobDetails() )
				throw new InvalidParameterException("Job not received in MultiPart request");
			if( !validatedRequest.hasTargetDetails())
				throw new InvalidParameterException("Target not received in MultiPart request");
			
		}			
	}
	
	/**
	 * A JobStatusRequest with a non-null jobId is required. validatedRequest is package-private,
	 * so the endpoints read it directly.
	 */
	public static class StatusCommand extends Command {
		JobStatusRequest validatedRequest;
		public void validate() {
			if( request == null || !( request instanceof JobStatusRequest ) )
				throw new InvalidParameterException("Request in Status Command is missing or of an invalid type");
			validatedRequest = (JobStatusRequest) request;
			if( validatedRequest.getJobId() == null )
				throw new InvalidParameterException("Job Id not received in Status command request");
		}
	}

}
