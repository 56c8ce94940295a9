/*
 * jobId is a Long, so a request without it gives null, not 0.
 */
package com.elnoto.api.json;

/**
 * Request naming a firmware upgrade job.
 */
public class JobStatusRequest {

	private Long jobId;

	public Long getJobId() {
		return jobId;
	}
}
