/*
 * Drives QuartzJob through a minimal subclass whose statics hold the job detail, trigger, lock,
 * interval and run count. A scheduler and a config DAO are injected into it by reflection. Each
 * test builds a fresh in-memory SQLite config table and an unstarted Quartz scheduler, so triggers
 * are stored but never fire, and runs counts only direct execute calls. startJob reads or writes
 * the start date under KEY and schedules from it, while execute skips childExecute whenever the
 * lock is held.
 */
package com.elnoto.libraries.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.config.ConfigDaoImpl;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.viakoolibraries.locking.TimedLock;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * QuartzJob schedules on the rhythm of the start date kept in the config DB, follows interval
 * changes, and never lets two runs overlap.
 */
public class QuartzJobTest {

	/**
	 * One minute in milliseconds; the intervals and the lock are built from it.
	 */
	private static final long MINUTE = 60000L;
	private static final String KEY = "TEST_JOB_START_DATE";

	/** A job whose interval the test sets. */
	public static class TestJob extends QuartzJob {
		static JobDetail jobDetail;
		static Trigger trigger;
		/**
		 * Static and shared, so the test can take it from outside to look like a run in progress.
		 */
		static TimedLock lock = new TimedLock(MINUTE, "TestJob");
		static Long interval;
		static int runs;

		@Override protected JobDetail getStaticJobDetail() { return jobDetail; }
		@Override protected void setStaticJobDetail(JobDetail detail) { jobDetail = detail; }
		@Override protected Trigger getStaticTrigger() { return trigger; }
		/**
		 * Keeps only the first trigger, so its key stays the same across reschedules and the tests
		 * can still look it up after later startJob calls.
		 */
		@Override protected void setStaticTrigger(Trigger trig) { if (trigger == null) trigger = trig; }
		@Override protected void wipeStaticTrigger() { trigger = null; }
		@Override protected TimedLock getTimedLock() { return lock; }
		@Override protected String getStartDateConfigLookup() { return KEY; }
		/**
		 * Set per test; a negative value makes startJob unschedule.
		 */
		@Override protected Long getMillisecondsBetweenPolls() { return interval; }
		@Override public void childExecute(JobExecutionContext jec) { runs++; }
	}

	private JdbcConnectionSource connectionSource;
	private ConfigDao dao;
	private Scheduler scheduler;
	private TestJob job;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own in-memory database, so stored start dates do not leak between
		// tests.
		connectionSource = new JdbcConnectionSource("jdbc:sqlite::memory:");
		TableUtils.createTable(connectionSource, ConfigDto.class);
		dao = new ConfigDaoImpl(connectionSource);
		Properties props = new Properties();
		// A unique instance name keeps this scheduler apart from others the factory may hold in
		// the JVM; tearDown shuts it down.
		props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "QuartzJobTest");
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		// Never started, so nothing scheduled here fires during a test.
		scheduler = new StdSchedulerFactory(props).getScheduler();
		// The dao and scheduler fields are private to QuartzJob, so set() writes them by
		// reflection.
		job = new TestJob();
		set(job, "dao", dao);
		set(job, "scheduler", scheduler);
		// Statics survive between tests, so each one is reset here; 20 minutes is the default
		// interval.
		TestJob.jobDetail = null;
		TestJob.trigger = null;
		TestJob.interval = 20 * MINUTE;
		TestJob.runs = 0;
	}

	@After
	public void tearDown() throws Exception {
		scheduler.shutdown();
		connectionSource.close();
	}

	@Test
	public void firstFireKeepsTheRhythmOfTheStoredStartDate() throws Exception {
		// Worked case: with the start stored 50 minutes ago and a 20-minute interval, the fire
		// points are start+20, +40 and +60. The first two are past, so the first fire is start+60,
		// ten minutes from now.
		long start = System.currentTimeMillis() - 50 * MINUTE;
		dao.addOrUpdateKeyValue(KEY, Long.toString(start));

		job.startJob();

		Trigger trigger = scheduler.getTrigger(TestJob.trigger.getKey());
		assertEquals(start + 60 * MINUTE, trigger.getStartTime().getTime());
		// An existing start date is left as it was stored.
		assertEquals(Long.toString(start), dao.getValueByKey(KEY));
	}

	@Test
	public void withoutStoredDateNowIsStoredAndTheFirstFireIsOneIntervalLater() throws Exception {
		long before = System.currentTimeMillis();
		job.startJob();

		long stored = Long.parseLong(dao.getValueByKey(KEY));
		// With no stored value, the current time is written, bounded by the times read around
		// startJob.
		assertTrue(stored >= before && stored <= System.currentTimeMillis());
		assertEquals(stored + 20 * MINUTE, scheduler.getTrigger(TestJob.trigger.getKey()).getStartTime().getTime());
	}

	@Test
	public void intervalChangeReschedulesAndNoIntervalUnschedules() throws Exception {
		job.startJob();
		TriggerKey key = TestJob.trigger.getKey();

		// A changed interval followed by startJob reschedules the same trigger key with the new
		// repeat interval.
		TestJob.interval = 5 * MINUTE;
		job.startJob();
		assertEquals(5 * MINUTE, ((org.quartz.SimpleTrigger) scheduler.getTrigger(key)).getRepeatInterval());

		// A negative interval removes the trigger from the scheduler and clears the static
		// trigger.
		TestJob.interval = -1000L;
		job.startJob();
		assertFalse(scheduler.checkExists(key));
		assertNull(TestJob.trigger);
	}

	@Test
	public void executeRunsWithoutContextButNotWhileARunHoldsTheLock() throws Exception {
		// A null context is accepted, and childExecute runs once.
		job.execute(null);
		assertEquals(1, TestJob.runs);

		// tryLock succeeds because no run holds the lock; while the test holds it, execute must
		// skip childExecute, so runs stays at 1.
		assertTrue(TestJob.lock.tryLock());
		try {
			job.execute(null);
			assertEquals(1, TestJob.runs);
		} finally {
			// Unlocked in finally, so a failed assertion does not leave the static lock held for
			// the next test.
			TestJob.lock.unlock();
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// Looked up on QuartzJob rather than TestJob, because getDeclaredField sees only the
		// fields that class itself declares.
		Field field = QuartzJob.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
