/*
 * Waits on a batch of submitted jobs with one overall deadline and a limit per job, cancels the
 * jobs that overrun and records each failure in a shared error list. The caller submits every
 * ExtraInfoRunnable, maps each Future to its job and then calls finishThreads once. The executor
 * is shut down afterwards.
 */
package com.elnoto.libraries.threading;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Waits for submitted {@link ExtraInfoRunnable} jobs.
 */
public class ThreadingHelpers {

	private static Logger log = Logger.getLogger(ThreadingHelpers.class.getName());

	/**
	 * Waits for every job, then shuts the executor down. A job gets at most its own time limit and
	 * never more than timeoutMillis in all, both counted from this call. A job still running then
	 * is cancelled (interrupted). Failures and time-outs are added to errorLog as
	 * "description: reason".
	 *
	 * @throws ThreadCancellationException if any job was cancelled or the wait was interrupted;
	 *                                     errorLog is filled and the executor shut down first
	 */
	public static void finishThreads(Map<Future, ExtraInfoRunnable> futureRunnableMap, Vector<String> errorLog,
			ExecutorService executor, int timeoutMillis) throws ThreadCancellationException {
		// Refuses new submissions at once, while jobs already submitted keep running during the
		// loop below.
		executor.shutdown();
		long start = System.currentTimeMillis();
		long deadline = start + timeoutMillis;
		int cancelled = 0;
		boolean interrupted = false;
		try {
			for (Map.Entry<Future, ExtraInfoRunnable> entry : futureRunnableMap.entrySet()) {
				Future future = entry.getKey();
				ExtraInfoRunnable runnable = entry.getValue();
				String description = runnable == null ? "unnamed job" : runnable.getDescription();
				// Example: start 1000, timeoutMillis 5000 and a job limit of 2000 give a job
				// deadline of min(6000, 3000) = 3000. An entry with no runnable gets only the
				// overall deadline.
				long jobDeadline = runnable == null ? deadline : Math.min(deadline, start + runnable.getTimeoutMillis());
				try {
					if (interrupted) {
						throw new TimeoutException();
					}
					// Once a deadline has passed the wait is 0: a finished job still yields its
					// result, and an unfinished one throws TimeoutException right away.
					future.get(Math.max(0, jobDeadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				} catch (TimeoutException | CancellationException e) {
					future.cancel(true);
					cancelled++;
					errorLog.add(description + ": timed out");
				} catch (ExecutionException e) {
					// The job's own exception is recorded but does not count as a cancellation.
					errorLog.add(description + ": " + e.getCause());
					log.debug(description + " failed", e.getCause());
				} catch (InterruptedException e) {
					// Later jobs are not waited on; this flag makes each of them be cancelled and
					// counted.
					interrupted = true;
					future.cancel(true);
					cancelled++;
					errorLog.add(description + ": interrupted");
				}
			}
		} finally {
			// Interrupts any task still running, then restores the interrupt status that catching
			// InterruptedException cleared.
			executor.shutdownNow();
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		if (cancelled > 0) {
			throw new ThreadCancellationException(cancelled + " of " + futureRunnableMap.size() + " jobs were cancelled");
		}
	}

	/**
	 * Thrown when jobs had to be cancelled before they finished.
	 */
	public static class ThreadCancellationException extends Exception {
		private static final long serialVersionUID = 1L;

		public ThreadCancellationException(String message) {
			super(message);
		}
	}
}
