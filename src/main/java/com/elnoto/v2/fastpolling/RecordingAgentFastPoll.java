/*
 * Quartz job that runs the full recording-agent collection through
 * raDiscoveryClass.startCollection every 20 minutes under a 20-minute timed lock. A failed run
 * stores its formatted exception in a static string. addExceptionToSendIfThereWasOne attaches that
 * string once to the next payload as a critical event plus a debug entry, then clears it. startJob
 * runs a collection at once when the CACHE_RA_FULL_SEND config key is missing.
 */
package com.elnoto.v2.fastpolling;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.discovery.RaDiscoveryClass;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class RecordingAgentFastPoll extends FastPoll  {
	private static Logger log = Logger.getLogger(RecordingAgentFastPoll.class.getName());
	/**
	 * 1200000 ms is 20 minutes, the same as the default poll interval.
	 */
	private static TimedLock timedLock = new TimedLock(1200000L, RecordingAgentFastPoll.class.getSimpleName());


	private static JobDetail jobDetail = null;
	private static Trigger trigger = null;
	/**
	 * Holds the last collection failure until addExceptionToSendIfThereWasOne uses it; a newer
	 * failure overwrites an older one that was not sent yet.
	 */
	private static String RAExceptionString = null;

	@Inject private RAConfigService raConfig;
	@Inject private RaDiscoveryClass raDiscoveryClass;

	@Override
	protected JobDetail getStaticJobDetail() { return jobDetail; }
	@Override
	protected void setStaticJobDetail(JobDetail jobDetail) { RecordingAgentFastPoll.jobDetail = jobDetail; }
	@Override
	protected Trigger getStaticTrigger() { return trigger; }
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
	protected TimedLock getTimedLock() { return timedLock; }

	@Override
	protected String getStartDateConfigLookup() {
		return "FAST_START_DATE_RECORDING_AGENT_POLL";
	}

	@Override
	protected Long getMillisecondsBetweenPolls() {
		@SuppressWarnings("rawtypes")
		Map config = null;

		// Default of 20 minutes, 1,200,000 ms; a fullGrabPoll entry in config replaces it when
		// present.
		long fullGrabPoll = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES);

		if (config != null && config.containsKey("fullGrabPoll")) {
			fullGrabPoll = Long.parseLong(config.get("fullGrabPoll").toString());
		}
		return fullGrabPoll;
	}


	private static String[] recordingAgentShellExclusions = new String[] {"online"};

	public void childExecute(JobExecutionContext jec) throws JobExecutionException {
		try {
			raDiscoveryClass.startCollection();
		} catch (Exception e) {
			log.debug("EXCEPTION CAUGHT IN CHILD EXECUTE");
			RAExceptionString = FormatUtils.formatExceptionToString(e);
			log.error("" , e);
		}
	}

	@Override
	protected void postRARunPrep(RecordingAgentV2 rav2) {
		// Always throws; FastPollFactory.postRaCollection catches this and moves on to the next
		// poll.
		throw new UnsupportedOperationException("RA will never do this");
	}


	@Override
	public boolean isEnabled() {
		return true;
	}

	public RecordingAgentV2 addExceptionToSendIfThereWasOne(RecordingAgentV2 raV2) {
		if (RAExceptionString == null) {
			return raV2;
		}

		// The returned object is the one passed in, now carrying this event; the string is reset
		// afterwards, so one failure is reported only once.
		Events event = new Events("RA RUN FAILING", "2334546223", "critical", "RA is crashing its normal sends");

		raV2.addEvents(event);
		raV2.addObjectToDebug("RA CRASHING", RAExceptionString);
		RAExceptionString = null;

		return raV2;
	}

	@Override
	public void startJob() {
		boolean run = false;

		try {
			// The stored value is ignored; only its absence, signalled by ValueNotInDBException,
			// starts an immediate run. A SQLException falls back to the normal scheduled start.
			dao.getValueByKey("CACHE_RA_FULL_SEND");
		} catch (ConfigDao.ValueNotInDBException vnidbe) {
			run = true;
		} catch (SQLException e) {
			log.error("Error reading from DB", e);
		}

		if (run) {
			log.debug("Running Full grab now!");
			super.startJobAndRunNow();
		} else {
			super.startJob();
		}
	}



}
