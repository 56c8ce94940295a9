/*
 * Schedules a repeating job with Quartz and runs its work under a lock. startJob and
 * startJobAndRunNow both go through the synchronized schedule method. It compares the trigger held
 * by the subclass with the current interval and keeps that trigger when the interval has not
 * changed. Otherwise it unschedules the trigger and, if the job is still enabled, builds one
 * JobDetail per subclass and a new SimpleTrigger whose firings are aligned to the start date
 * stored in the config database. When Quartz fires the job, execute takes the subclass's TimedLock
 * and skips the run if the lock is held.
 */
package com.elnoto.libraries.quartz;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * A Quartz job that repeats every {@link #getMillisecondsBetweenPolls()} ms. The first start date
 * is kept in the config DB under {@link #getStartDateConfigLookup()}, so the polls keep the same
 * rhythm across restarts. Each subclass keeps its JobDetail, Trigger and TimedLock in static
 * fields, shared by every instance CDI and the scheduler use.
 */
public abstract class QuartzJob implements Job {

	private static Logger log = Logger.getLogger(QuartzJob.class);

	/**
	 * Every subclass's job and trigger use this group with the simple class name as the name, so
	 * simple class names must be unique among these jobs.
	 */
	private static final String GROUP = "QuartzJob";

	/**
	 * Used here to read and store the start date; subclasses may use it too.
	 */
	protected @Inject ConfigDao dao;

	@Inject
	private Scheduler scheduler;

	protected abstract JobDetail getStaticJobDetail();

	protected abstract void setStaticJobDetail(JobDetail jobDetail);

	protected abstract Trigger getStaticTrigger();

	protected abstract void setStaticTrigger(Trigger trig);

	protected abstract void wipeStaticTrigger();

	/** The lock that keeps two runs of this job from overlapping. */
	protected abstract TimedLock getTimedLock();

	/** The job's work, run under the TimedLock. */
	public abstract void childExecute(JobExecutionContext jec) throws JobExecutionException;

	/** The config DB key holding this job's first start date (ms since the epoch). */
	protected abstract String getStartDateConfigLookup();

	/** The repeat interval; null or not above 0 means the job is not scheduled. */
	protected abstract Long getMillisecondsBetweenPolls();

	/**
	 * @return whether the job should be scheduled; by default when it has a positive interval
	 */
	public boolean isEnabled() {
		Long ms = getMillisecondsBetweenPolls();
		return ms != null && ms > 0;
	}

	/**
	 * Schedules the job on its stored rhythm, or reschedules it when its interval changed, or
	 * removes it when it is no longer enabled. Calling it again with nothing changed does nothing.
	 */
	public void startJob() {
		schedule(false);
	}

	/**
	 * Like {@link #startJob()}, and also runs the job once right away.
	 */
	public void startJobAndRunNow() {
		schedule(true);
	}

	/**
	 * Runs {@link #childExecute(JobExecutionContext)} unless a run still holds the lock. The
	 * context may be null (a run outside the scheduler).
	 */
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {
		TimedLock lock = getTimedLock();
		// When tryLock fails the run is dropped, not queued; the next firing tries again.
		if (!lock.tryLock()) {
			log.debug(getClass().getSimpleName() + " is still running, skipping this run");
			return;
		}
		try {
			childExecute(ctx);
		} finally {
			// Unlocking in finally releases the lock even when childExecute throws, so a failed
			// run does not block later runs.
			lock.unlock();
		}
	}

	/**
	 * Synchronized on this instance; the trigger it checks and replaces is held by the subclass's
	 * static fields.
	 */
	private synchronized void schedule(boolean runNow) {
		String name = getClass().getSimpleName();
		try {
			Long ms = getMillisecondsBetweenPolls();
			// Re-checks ms because a subclass may override isEnabled to return true without a
			// positive interval, and a trigger needs ms > 0.
			boolean enabled = isEnabled() && ms != null && ms > 0;
			Trigger current = getStaticTrigger();
			// A trigger still held in the static field but no longer known to the scheduler is
			// treated as absent and is rebuilt below.
			if (current != null && scheduler.checkExists(current.getKey())) {
				// The cast holds because this class builds only SimpleTriggers; an unchanged
				// interval leaves the existing trigger, and its rhythm, untouched.
				if (enabled && ((SimpleTrigger) current).getRepeatInterval() == ms) {
					log.debug(name + " is already scheduled every " + ms + " ms");
					if (runNow) {
						// Fires the existing job once right away without changing its repeating
						// trigger.
						scheduler.triggerJob(current.getJobKey());
					}
					return;
				}
				log.info("Unscheduling " + name);
				scheduler.unscheduleJob(current.getKey());
			}
			// The static trigger is cleared whether or not one was unscheduled, so a disabled job
			// leaves no trigger behind.
			wipeStaticTrigger();
			if (!enabled) {
				log.info(name + " is not enabled, not scheduling it");
				return;
			}

			if (getStaticJobDetail() == null) {
				// storeDurably lets the JobDetail stay in the scheduler without a trigger; it is
				// built once per subclass and reused on each reschedule.
				setStaticJobDetail(JobBuilder.newJob(getClass()).withIdentity(name, GROUP).storeDurably().build());
			}
			JobDetail jobDetail = getStaticJobDetail();
			// For example, a stored start of 10:00:00, an interval of 60000 ms and a current time
			// of 10:02:30 give a first firing at 10:03:00.
			Date start = getFirstFireTime(getStoredStartDate(), ms, new Date());
			// Under the misfire rule, a firing missed while the scheduler was busy or down is not
			// run late; the trigger waits for its next regular time.
			setStaticTrigger(TriggerBuilder.newTrigger().withIdentity(name + "Trigger", GROUP).forJob(jobDetail)
					.startAt(start)
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(ms).repeatForever()
							.withMisfireHandlingInstructionNextWithRemainingCount())
					.build());
			// With replace set to true, a job or trigger already stored under the same key is
			// overwritten instead of causing an exception.
			scheduler.scheduleJob(jobDetail, Collections.singleton(getStaticTrigger()), true);
			log.info("Scheduled " + name + " every " + ms + " ms from " + start);
			if (runNow) {
				// Fires by job key, outside the repeating trigger, so the regular schedule does
				// not shift.
				scheduler.triggerJob(jobDetail.getKey());
			}
		} catch (SchedulerException e) {
			log.error("Could not schedule " + name, e);
		}
	}

	/**
	 * Reads the start date from the config DB; when there is none (or it is unreadable or in the
	 * future) it stores now and returns it.
	 */
	private Date getStoredStartDate() {
		Date now = new Date();
		try {
			Date stored = new Date(Long.parseLong(dao.getValueByKey(getStartDateConfigLookup())));
			// A start date in the future is treated like a missing one: it is replaced by now and
			// stored.
			if (!stored.after(now)) {
				return stored;
			}
		} catch (ConfigDao.ValueNotInDBException | NumberFormatException e) {
			// not stored yet, or not a date: start from now
		} catch (SQLException e) {
			log.error("Cannot read " + getStartDateConfigLookup(), e);
			// After a read error, now is used but not stored, so a stored date that could not be
			// read is not overwritten.
			return now;
		}
		try {
			// Stores now as the start date so later restarts keep the same rhythm; if storing
			// fails, now is still returned for this schedule.
			dao.addOrUpdateKeyValue(getStartDateConfigLookup(), Long.toString(now.getTime()));
		} catch (SQLException e) {
			log.error("Cannot store " + getStartDateConfigLookup(), e);
		}
		return now;
	}

	/**
	 * @return the first time after now that lies a whole number of intervals (at least one) after
	 *         the start date
	 */
	static Date getFirstFireTime(Date start, long intervalMs, Date now) {
		// A start after now gives elapsed 0, so the first firing is one interval after the start
		// date.
		long elapsed = Math.max(0, now.getTime() - start.getTime());
		// intervalMs must be positive, and schedule calls this only with ms > 0. With elapsed
		// 150000 and intervalMs 60000: 150000 / 60000 = 2, plus 1 is 3, so the result is start +
		// 180000.
		return new Date(start.getTime() + (elapsed / intervalMs + 1) * intervalMs);
	}
}
