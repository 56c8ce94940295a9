package com.elnoto.v2.fastpolling;

import com.elnoto.config.RAConfigService;
import com.elnoto.config.RaConfigKeys;
import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

/**
 * Every minute, (re)starts the fast polls FastPollFactory lists, so that they follow their current
 * intervals, and runs the triggered events the site config sent: an event (id, time triggered)
 * not yet completed at that time runs every fast poll now and is then recorded as completed.
 */
@ApplicationScoped
public class TriggerJobsPoll extends QuartzJob {
	private static Logger log = Logger.getLogger(TriggerJobsPoll.class.getName());
	private static TimedLock timedLock = new TimedLock(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES), TriggerJobsPoll.class.getSimpleName());
	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;

	@Inject private FastPollFactory fastPollFactory;
	@Inject private RAConfigService configService;

	@Override
	protected JobDetail getStaticJobDetail() {
		return jobDetail;
	}

	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) {
		TriggerJobsPoll.jobDetail = jobDetail;
	}

	@Override
	protected Trigger getStaticTrigger() {
		return trigger;
	}

	@Override
	protected void setStaticTrigger(Trigger trig) {
		if (trigger == null) {
			trigger = trig;
		}
	}

	@Override
	protected void wipeStaticTrigger() {
		trigger = null;
	}

	@Override
	protected TimedLock getTimedLock() {
		return timedLock;
	}

	@Override
	protected String getStartDateConfigLookup() {
		return RaConfigKeys.TRIGGER_JOB_START_DATE_POLL;
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		return TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
	}

	@Override
	public void childExecute(JobExecutionContext jec) throws JobExecutionException {
		Map<String, String> completed = configService.getTriggeredEventsCompleted();
		boolean runNow = false;
		Map<String, String> triggered = configService.getTriggeredEvents();
		if (triggered != null) {
			for (Map.Entry<String, String> event : triggered.entrySet()) {
				if (!Objects.equals(completed.get(event.getKey()), event.getValue())) {
					log.info("Running triggered event " + event.getKey() + " of " + event.getValue());
					completed.put(event.getKey(), event.getValue());
					runNow = true;
				}
			}
		}

		for (FastPoll fastPoll : fastPollFactory.getAllFastPollClasses()) {
			try {
				if (runNow) {
					fastPoll.startJobAndRunNow();
				} else {
					fastPoll.startJob();
				}
			} catch (Exception e) {
				log.error("Could not start " + fastPoll.getClass().getSimpleName(), e);
			}
		}

		if (runNow) {
			configService.setTriggeredEventsCompleted(completed);
		}
	}
}
