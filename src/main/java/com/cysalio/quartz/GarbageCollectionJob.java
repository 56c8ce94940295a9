package com.cysalio.quartz;

import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@ApplicationScoped
public class GarbageCollectionJob implements Job {
    private static Logger log = Logger.getLogger(GarbageCollectionJob.class.getName());

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        try {
            log.debug("Telling Java to run GC");
            // This is only a request that the JVM may ignore, so the next log line does not mean
            // memory was freed.
            System.gc();
            log.debug("Suggested GC");
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
