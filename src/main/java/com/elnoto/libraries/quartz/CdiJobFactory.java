/*
 * Quartz calls newJob for each firing. The job class is looked up as a CDI bean, so that its
 * injected fields are filled, and the firing fails with a SchedulerException unless exactly one
 * bean matches.
 */
package com.elnoto.libraries.quartz;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

/**
 * Takes each job instance from CDI, so that its @Inject fields are filled.
 */
public class CdiJobFactory implements JobFactory {

	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException {
		Class<? extends Job> jobClass = bundle.getJobDetail().getJobClass();
		Instance<? extends Job> job = CDI.current().select(jobClass);
		if (job.isUnsatisfied() || job.isAmbiguous()) {
			throw new SchedulerException("No single CDI bean for job " + jobClass.getName());
		}
		// The instance comes from CDI, so the bean's scope decides whether this call creates a new
		// job object.
		return job.get();
	}
}
