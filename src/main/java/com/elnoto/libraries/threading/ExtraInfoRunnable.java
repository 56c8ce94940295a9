/*
 * Base for jobs handed to an executor that also carry a description and a millisecond limit. run
 * only calls job, and finishThreads reads both values back while it waits on the job's Future.
 */
package com.elnoto.libraries.threading;

/**
 * A Runnable that carries a description and a time limit, so that
 * {@link ThreadingHelpers#finishThreads} can name the jobs that failed or ran too long.
 * Subclasses put their work in {@link #job()}.
 */
public abstract class ExtraInfoRunnable implements Runnable {

	/**
	 * Both fields are set once in the constructor and never change.
	 */
	private final String description;
	private final int timeoutMillis;

	/**
	 * @param description text naming this job in error messages
	 * @param timeoutMillis how long the job may run, in milliseconds
	 */
	public ExtraInfoRunnable(String description, int timeoutMillis) {
		this.description = description;
		this.timeoutMillis = timeoutMillis;
	}

	/**
	 * The work of this job.
	 */
	public abstract void job();

	@Override
	public void run() {
		job();
	}

	public String getDescription() {
		return description;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}
}
