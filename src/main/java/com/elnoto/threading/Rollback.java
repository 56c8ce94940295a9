/*
 * Schedules a Runnable subclass to run once after a delay, with the option to call it off before
 * it starts. The Builder collects the action and the delay, and start hands it to a single shared
 * scheduler thread. That thread then sets done when the action finishes, even if the action
 * throws.
 */
package com.elnoto.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An action that runs after a delay unless it is cancelled first. Subclasses put the action in
 * {@link #run()} and start it with {@code new Rollback.Builder().run(r).after(n, unit).start()}.
 */
public abstract class Rollback implements Runnable {

	/**
	 * One daemon thread serves all rollbacks, so actions run one at a time, a slow one delays the
	 * others, and pending ones do not keep the JVM alive.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "rollback");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Stays null until Builder.start runs, so cancel returns false before then.
	 */
	private ScheduledFuture<?> future;
	/**
	 * Written on the scheduler thread and read by callers; volatile makes the new value visible to
	 * them.
	 */
	private volatile boolean done;

	/**
	 * @return true once the action has run
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return true if the action was stopped before it started; false if it has started or run
	 */
	public boolean cancel() {
		// Passing false means an action that has already begun is not interrupted.
		return future != null && future.cancel(false);
	}

	/**
	 * Sets up and starts a {@link Rollback}.
	 */
	public static class Builder {
		private Rollback rollback;
		private long delay;
		/**
		 * With the defaults, a delay of 0 runs the action as soon as the scheduler thread is free.
		 */
		private TimeUnit unit = TimeUnit.MILLISECONDS;

		/**
		 * @param rollback the action to run
		 */
		public Builder run(Rollback rollback) {
			this.rollback = rollback;
			return this;
		}

		/**
		 * @param delay how long to wait before the action runs
		 */
		public Builder after(long delay, TimeUnit unit) {
			this.delay = delay;
			this.unit = unit;
			return this;
		}

		/**
		 * Schedules the action.
		 *
		 * @return the scheduled rollback
		 */
		public Rollback start() {
			// run must have been called first; start uses whatever action the builder holds.
			final Rollback target = rollback;
			target.future = scheduler.schedule(() -> {
				try {
					target.run();
				} finally {
					// Set in finally, so an action that throws still counts as done.
					target.done = true;
				}
			}, delay, unit);
			return target;
		}
	}
}
