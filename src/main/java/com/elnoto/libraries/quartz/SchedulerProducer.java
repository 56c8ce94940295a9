/*
 * A CDI producer that builds the application-scoped Quartz Scheduler from inline properties. The
 * scheduler has a pool of ten daemon threads and an in-memory job store, so jobs and triggers are
 * lost when it shuts down. CdiJobFactory is installed so that every job instance comes from CDI.
 * The disposer shuts the scheduler down when the application scope ends.
 */
package com.elnoto.libraries.quartz;

import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Produces the application's one Quartz Scheduler (in memory, daemon threads, exported over JMX),
 * whose jobs are taken from CDI. It is started by QuartzListener.
 */
public class SchedulerProducer {

	private static Logger log = Logger.getLogger(SchedulerProducer.class);

	@Produces
	@ApplicationScoped
	public Scheduler getScheduler() throws SchedulerException {
		Properties props = new Properties();
		props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "AgentScheduler");
		props.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
		props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
		props.setProperty("org.quartz.threadPool.threadCount", "10");
		props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		// Pool threads take the context class loader of the thread that creates the scheduler, so
		// job code sees the same classes as that thread.
		props.setProperty("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");
		props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
		// Exported to the JVM's platform MBean server, so an operator (or a test) on this host can
		// fire a job on demand.
		props.setProperty("org.quartz.scheduler.jmx.export", "true");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		// Replaces Quartz's default factory, which creates jobs by reflection without injection;
		// it is set before the scheduler is returned, so before any job can fire.
		scheduler.setJobFactory(new CdiJobFactory());
		return scheduler;
	}

	public void shutdown(@Disposes Scheduler scheduler) {
		try {
			// Skips a scheduler that is already shut down; shutdown() without an argument does not
			// wait for running jobs to finish.
			if (!scheduler.isShutdown()) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			log.error("Could not shut the scheduler down", e);
		}
	}
}
