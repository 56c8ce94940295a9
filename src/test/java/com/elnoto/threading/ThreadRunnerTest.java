/*
 * Drives ThreadRunner through a subclass whose workers sleep for the item's number of milliseconds
 * and whose TimedFuture callbacks record each outcome as text. execute hands each item to a worker
 * from getWorkerThread, wraps that worker in the future from getTimedFuture, and returns once
 * every item has been reported, or once the pool time-out ends the wait.
 */
package com.elnoto.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * execute blocks until the workers are done, and a worker that overruns its time-out is
 * interrupted and reported through onTimeout (the firmware runner marks such targets done).
 */
public class ThreadRunnerTest {

	/** Sleeps for the number of milliseconds it is given. */
	static class SleepRunner extends ThreadRunner<Long> {
		/**
		 * Synchronized so that appends from several threads cannot corrupt the list.
		 */
		final List<String> outcomes = Collections.synchronizedList(new ArrayList<>());

		@Override
		protected WorkerThread<Long> getWorkerThread() {
			return new WorkerThread<Long>() {
				@Override
				public Long call() throws Exception {
					// A negative item makes call throw, which reaches onFailure, as the -1 case
					// asserts.
					if (workObj < 0) {
						throw new IllegalStateException("bad item");
					}
					// Sleep can be interrupted, so a worker past its time-out ends without
					// sleeping the full 60000 ms.
					Thread.sleep(workObj);
					return workObj;
				}
			};
		}

		@Override
		protected TimedFuture<Long> getTimedFuture(WorkerThread<Long> thread) {
			return new TimedFuture<Long>(thread) {
				@Override
				protected void onSuccess(Long item) { outcomes.add("success " + item); }
				@Override
				protected void onTimeout(Long item) { outcomes.add("timeout " + item); }
				@Override
				protected void onFailure(ExecutionException e, Long item) { outcomes.add("failure " + item); }
			};
		}
	}

	@Test
	public void reportsEachOutcomeAndTimesOutSlowWorkers() {
		SleepRunner runner = new SleepRunner();
		runner.setPoolSize(3);
		// With 300 ms allowed per worker, 10 succeeds, 60000 times out and -1 fails, giving three
		// outcomes well inside 5 s.
		runner.setThreadTimeout(300, TimeUnit.MILLISECONDS);
		long start = System.currentTimeMillis();
		runner.execute(Arrays.asList(10L, 60000L, -1L));
		long took = System.currentTimeMillis() - start;

		assertEquals(3, runner.outcomes.size());
		assertTrue(runner.outcomes.containsAll(Arrays.asList("success 10", "timeout 60000", "failure -1")));
		assertTrue("took " + took + " ms", took < 5000);
	}

	@Test
	public void poolTimeOutEndsTheWait() {
		SleepRunner runner = new SleepRunner();
		runner.setPoolSize(1);
		runner.setThreadTimeout(1, TimeUnit.MINUTES);
		// With one pool thread and two minute-long items, only the 300 ms pool time-out can make
		// execute return before 5 s.
		runner.setPoolTimeout(300, TimeUnit.MILLISECONDS);
		long start = System.currentTimeMillis();
		runner.execute(Arrays.asList(60000L, 60000L));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
