/*
 * Processes a collection of items concurrently. Each item gets a fresh worker from the subclass,
 * wrapped in a TimedFuture, and the wrapper is submitted to a fixed pool. Each pool thread runs
 * its worker on another thread and waits for it up to the thread time-out. execute then waits for
 * the whole pool up to the pool time-out. Subclasses supply workers and may supply TimedFuture
 * subclasses to act on each outcome.
 */
package com.elnoto.threading;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs one {@link WorkerThread} per work item on a pool of threads. Each worker gets the thread
 * time-out, and {@link #execute(Collection)} returns when every worker is done or the pool
 * time-out has passed. The outcome of each worker goes to its {@link TimedFuture}.
 */
public abstract class ThreadRunner<T> {

	protected static Logger log = Logger.getLogger(ThreadRunner.class.getName());

	/**
	 * The defaults fit together: with 10 threads and 5-minute workers, the 20-minute pool limit
	 * covers four full rounds, for example 40 items that each take the full 5 minutes.
	 */
	private int poolSize = 10;
	private long threadTimeout = 5;
	private TimeUnit threadTimeoutUnit = TimeUnit.MINUTES;
	private long poolTimeout = 20;
	private TimeUnit poolTimeoutUnit = TimeUnit.MINUTES;

	/**
	 * @return a new worker; its work item is set before it runs
	 */
	protected abstract WorkerThread<T> getWorkerThread();

	/**
	 * @return the handler of the worker's outcome; the default only logs
	 */
	protected TimedFuture<T> getTimedFuture(WorkerThread<T> thread) {
		return new TimedFuture<T>(thread);
	}

	/**
	 * @param poolSize how many workers run at once
	 */
	public void setPoolSize(int poolSize) {
		// Zero or negative sizes become 1, so the pool always has at least one thread.
		this.poolSize = Math.max(1, poolSize);
	}

	/**
	 * @param timeout how long one worker may run before it is interrupted
	 */
	public void setThreadTimeout(long timeout, TimeUnit unit) {
		this.threadTimeout = timeout;
		this.threadTimeoutUnit = unit;
	}

	/**
	 * @param timeout how long {@link #execute(Collection)} waits for all workers
	 */
	public void setPoolTimeout(long timeout, TimeUnit unit) {
		this.poolTimeout = timeout;
		this.poolTimeoutUnit = unit;
	}

	/**
	 * Runs a worker for each item and blocks until all are done or the pool time-out has passed.
	 * Workers still running then are interrupted and reported as timed out; items not yet started
	 * are dropped.
	 */
	public void execute(Collection<T> items) {
		// Nothing is run, and no pool is made, for a null or empty collection.
		if (items == null || items.isEmpty()) {
			return;
		}
		// Never more threads than items: 3 items with a pool size of 10 give 3 threads.
		ExecutorService pool = Executors.newFixedThreadPool(Math.min(poolSize, items.size()));
		// Copied so that every worker in this run uses the time-out in force when execute began.
		final long timeout = threadTimeout;
		final TimeUnit unit = threadTimeoutUnit;
		for (T item : items) {
			// A fresh worker per item, with its item set before it is submitted, so no two items
			// share worker state.
			WorkerThread<T> worker = getWorkerThread();
			worker.workObj = item;
			final TimedFuture<T> future = getTimedFuture(worker);
			// Each pool thread starts a further thread and waits on it, so up to twice the pool
			// size may be live at once.
			pool.execute(() -> future.runAndWait(timeout, unit));
		}
		// No further tasks are accepted, while queued ones still run.
		pool.shutdown();
		try {
			if (!pool.awaitTermination(poolTimeout, poolTimeoutUnit)) {
				// shutdownNow interrupts the waiting pool threads, which then report a time-out,
				// and returns the queued items, whose count is logged.
				log.warn("Pool time-out of " + poolTimeout + " " + poolTimeoutUnit + " reached; "
						+ pool.shutdownNow().size() + " items were not started");
			}
		} catch (InterruptedException e) {
			pool.shutdownNow();
			// Restores the caller's interrupt flag after the pool has been stopped.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Does the work for one item, held in {@link #workObj}.
	 */
	public abstract static class WorkerThread<T> implements Callable<T> {
		/**
		 * Set by execute before the worker runs; read through TimedFuture.
		 */
		protected T workObj;
	}
}
