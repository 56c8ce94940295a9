/*
 * Wraps one worker and turns how it ended into a single callback. runAndWait starts the worker on
 * its own daemon thread and waits up to the given time. It then calls onSuccess, onTimeout or
 * onFailure, and subclasses override these to act on the item. ThreadRunner calls runAndWait from
 * one of its pool threads.
 */
package com.elnoto.threading;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs one {@link ThreadRunner.WorkerThread} on its own thread and reports how it ended:
 * {@link #onSuccess}, {@link #onTimeout} (the worker is interrupted) or {@link #onFailure}.
 * The default reports only log; subclasses act on them.
 */
public class TimedFuture<T> {

	protected static Logger log = Logger.getLogger(TimedFuture.class.getName());

	private final ThreadRunner.WorkerThread<T> thread;

	public TimedFuture(ThreadRunner.WorkerThread<T> thread) {
		this.thread = thread;
	}

	/**
	 * Runs the worker and waits for it at most the time-out, then calls the matching report with
	 * the worker's item. An interrupt of the waiting thread counts as a time-out.
	 */
	void runAndWait(long timeout, TimeUnit unit) {
		T item = thread.workObj;
		// The FutureTask keeps the worker's result or its thrown exception for get to return or
		// rethrow.
		FutureTask<T> task = new FutureTask<>(thread);
		// The thread is named after the item's toString; as a daemon it does not keep the JVM
		// alive if it ignores cancellation.
		Thread runner = new Thread(task, "worker-" + item);
		runner.setDaemon(true);
		runner.start();
		try {
			T result = task.get(timeout, unit);
			// A null result is replaced by the work item, so the report still names what was
			// processed.
			onSuccess(result != null ? result : item);
		} catch (TimeoutException | InterruptedException e) {
			// Cancelling with true interrupts the worker thread; a worker that ignores interrupts
			// keeps running unobserved.
			task.cancel(true);
			onTimeout(item);
		} catch (ExecutionException e) {
			// The cause of the ExecutionException is the exception the worker's call threw.
			onFailure(e, item);
		}
	}

	protected void onSuccess(T item) {
		log.debug("Worker finished for " + item);
	}

	protected void onTimeout(T item) {
		log.warn("Worker timed out for " + item);
	}

	protected void onFailure(ExecutionException e, T item) {
		log.error("Worker failed for " + item, e);
	}
}
