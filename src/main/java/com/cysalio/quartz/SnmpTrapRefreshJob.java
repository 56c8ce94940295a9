package com.cysalio.quartz;

import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.v2.discovery.snmp.trap.SnmpTrapSetup;
import com.elnoto.viakoolibraries.locking.TimedLock;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

@ApplicationScoped
public class SnmpTrapRefreshJob extends QuartzJob {

    private static Logger log = Logger.getLogger(SnmpTrapRefreshJob.class.getName());
    /**
     * The lock timeout is twice the poll interval below: 1200000 ms against 600000 ms.
     */
    private static final TimedLock timedLock = new TimedLock(1200000L, SnmpTrapRefreshJob.class.getSimpleName()); // 20 minutes
    /**
     * Static, so the job detail and trigger are shared by every instance the scheduler creates.
     */
    private static JobDetail jobDetail = null;
    private static Trigger trigger = null;

    @Inject
    private SnmpTrapSetup snmpTrapSetup;

    @Override
    protected JobDetail getStaticJobDetail() {
        return jobDetail;
    }

    @Override
    protected void setStaticJobDetail(JobDetail jobDetail) {
        SnmpTrapRefreshJob.jobDetail = jobDetail;
    }

    @Override
    protected Trigger getStaticTrigger() {
        return trigger;
    }

    @Override
    protected void setStaticTrigger(Trigger trig) {
        // Only the first trigger is kept. Later ones are ignored until wipeStaticTrigger sets it
        // back to null.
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
    public void childExecute(JobExecutionContext jec) throws JobExecutionException {

            log.debug("RUNNING SNMP TRAP REFRESH - " + new Date());
            snmpTrapSetup.setUpSnmpTrapsListening();

    }
    @Override
    protected String getStartDateConfigLookup() {
        return "FAST_START_DATE_SNMP_TRAP_REFRESH";
    }

    @Override
    protected Long getMillisecondsBetweenPolls() {
        // 10 minutes is 600000 ms.
        return TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);
    }
}
