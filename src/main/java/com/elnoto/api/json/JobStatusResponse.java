/*
 * Job status answer; jobStatus stays null, and default Gson omits it, until addJobStatus is
 * called.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto.JobStatus;

/**
 * Answer holding a firmware upgrade job's status.
 */
public class JobStatusResponse extends JsonResponse {

	private JobStatus jobStatus;

	public void addJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
}
