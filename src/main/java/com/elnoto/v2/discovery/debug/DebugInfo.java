/*
 * Builds the debug section of a recording agent report. addGeneralDebug appends config-driven VMS
 * debug, histogram state and errors, a stored statistic, webapps contents, the restart log, switch
 * configs, and runtime, memory, process and thread states, then calls the platform hook last.
 * Nearly every step sits in its own try, so one failure is logged and the rest still run. A
 * RuntimeService timer under one label prints elapsed time after each step.
 */
package com.elnoto.v2.discovery.debug;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.db.switchconfig.SwitchConfigDao;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.ProcessUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.viakoolibraries.utils.RestartService;
import com.elnoto.viakoolibraries.utils.RuntimeService;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public abstract class  DebugInfo {
    @Inject
    private RAConfigService configService;
    @Inject
    private Logger log;
    @Inject
    private NtfsHistogramJob ntfsHistogramJob;
    @Inject
    private ConfigDao dao;
    @Inject
    private RestartService restartService;
    @Inject
    private SwitchConfigDao switchDao;
    @Inject
    private ProcessInfo processInfo;


    /**
     * Label shared by startTimer and every printTime call, tying all the step timings to one
     * timer.
     */
    private static final String LOG_NAME = "GENERIC POST";


    /**
     * Called at the very end of addGeneralDebug and outside any try, so an exception it throws
     * reaches the caller of addGeneralDebug.
     */
    protected abstract void addPlatformDebug(RecordingAgentV2 remoteInformation);

    public void addGeneralDebug(RecordingAgentV2 remoteInformation) {
        try {
            // Runs only when the custom agent parameter vmsDebug equals "true"; an exception here
            // is logged and the remaining steps continue.
            if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("vmsDebug"), "true"))
                RandomDebuggingUtils.addCommonVmsDebugToJson(remoteInformation);
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("forceHist"), "true")) {
                // Even with forceHist set to "true", the histogram job is triggered only when
                // canRun allows the HISTOGRAM_TEMP_RUN key.
                if (RandomDebuggingUtils.canRun("HISTOGRAM_TEMP_RUN")) {
                    log.debug("Running Hist Once");
                    ntfsHistogramJob.trigger();
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            // The file contents are only logged and never added to the report.
            log.info("Exception from hist: " + FileSystemUtils.ReadTextFile("SuperHistExceptionFile.txt"));
        } catch (Exception e) {
            log.error("", e);
        }
        // Timer starts here, so the printed times cover only the steps from this point on.
        RuntimeService runtimeService = new RuntimeService();
        runtimeService.startTimer(LOG_NAME);
        // Unlike the other steps, a failure here is swallowed with no log, and the report simply
        // lacks this entry.
        try {
            HashMap<String, Object> storstacStatstics = null;
            storstacStatstics = new HashMap<String, Object>();
            storstacStatstics.put("Storstac Weird Statistics", dao.getValueByKey("STORSTAC_SUCCESS_DEBUG2"));
            remoteInformation.addMapToDebug(storstacStatstics);
        } catch (Exception e) {
        }
        runtimeService.printTime(LOG_NAME, "After storstac weird stats");
        try {
            String histExceptString = configService.getRetentionException();
            // Only a non-empty retention exception text adds both a debug entry and an event
            // stamped with the histogram start time.
            if (histExceptString != null && !histExceptString.isEmpty()) {
                HashMap<String, Object> histException = new HashMap<String, Object>();
                histException.put("Hist Exception Text", configService.getRetentionException());
                remoteInformation.addMapToDebug(histException);
                remoteInformation.addEvents(new Events("Hist Exception", "18230210", "config", "Hist Exception", configService.getTimeHistogramStarted()));
            }
        } catch (Exception e) {
            log.error("", e);
        }
        runtimeService.printTime(LOG_NAME, "After hist exceptions");
        // Each entry becomes a numbered key, so a list of two strings yields RemoteInfo0 and
        // RemoteInfo1 in one map; a null list adds nothing.
        List<String> debugInfo = remoteInformation.getRemoteInfoDebug();
        if (debugInfo != null) {
            HashMap<String, Object> debugMap = new HashMap<String, Object>();
            for (int i = 0; i < debugInfo.size(); ++i) {
                debugMap.put("RemoteInfo" + i, debugInfo.get(i));
            }
            remoteInformation.addMapToDebug(debugMap);
        }
        runtimeService.printTime(LOG_NAME, "After putting debug in prettier");
        try {
            HashMap<String, Object> histogramRunMap = null;
            histogramRunMap = new HashMap<String, Object>();
            histogramRunMap.put("Should the histogram run after restart?", configService.shouldHistogramRunAfterRestart());
            remoteInformation.addMapToDebug(histogramRunMap);
        } catch (Exception e) {
            log.error("", e);
        }
        runtimeService.printTime(LOG_NAME, "After putting histogram run state");
        try {
            HashMap<String, Object> webappsContents = null;
            webappsContents = new HashMap<String, Object>();
            // File.list returns null when the directory is missing or unreadable, and the entry is
            // then stored with a null value instead of failing.
            webappsContents.put("webapps contents", (new File(BasicConfig.webappLocalDirName()).list()));
            remoteInformation.addMapToDebug(webappsContents);
        } catch (Exception e) {
            log.error("", e);
        }
        runtimeService.printTime(LOG_NAME, "After putting webapps contents");
        try {
            HashMap<String, Object> restartLog = new HashMap<String, Object>();
            String restartLogContents = restartService.getRestartLogContents();
            restartLog.put("Restart Script Last Ran", restartLogContents);
            log.debug("VNN Data Grab RA restart log check: " + restartLogContents);
            remoteInformation.addMapToDebug(restartLog);
        } catch (Exception e) {
            log.error("", e);
        }
        runtimeService.printTime(LOG_NAME, "After restart log");
        try {
            HashMap<String, Object> switchDtos = new HashMap<String, Object>();
            // Switch configs are added only when at least one exists, so an empty result leaves
            // out the SwitchDTOs key.
            List<SwitchConfigDto> switchDTOs = switchDao.getAllSwitches();
            if (!switchDTOs.isEmpty()) {
                switchDtos.put("SwitchDTOs", switchDTOs);
                remoteInformation.addMapToDebug(switchDtos);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        runtimeService.printTime(LOG_NAME, "After adding in switch objects log");
        // Runtime
        long v2Time = System.currentTimeMillis() - remoteInformation.getCollectionStartTime();
        // Outer try: if a memory state fails, every later step up to the platform hook is skipped.
        // The thread count, histogram and stacktrace steps each also have their own try.
        try {
            remoteInformation.addState(new HostState(null, "RA Runtime", "RA", Double.toString(
                    v2Time / 1000.0), "Seconds", "RAV2", remoteInformation.getTimeStamp()));
            remoteInformation.addState(new HostState(null, "RA Memory", "RA", Long.toString(ProcessUtils.getTomcatMemoryUsage()), "Bytes",
                    "RA Tomcat Usage", remoteInformation.getTimeStamp()));
            remoteInformation.addState(new HostState(null, "RA Memory", "RA", Long.toString(ProcessUtils.getHeapUsed()), "Bytes",
                    "RA Heap Usage", remoteInformation.getTimeStamp()));
            remoteInformation.addState(new HostState(null, "RA Memory", "RA", Long.toString(ProcessUtils.getHeapAllocated()), "Bytes",
                    "RA Total Heap", remoteInformation.getTimeStamp()));
            runtimeService.printTime(LOG_NAME, "After memory and runtime debugs");
            // A null count adds no process-count state.
            Integer processCount = ProcessUtils.getNumberOfProcessesRunning();
            if (processCount != null) {
                remoteInformation.addState(new HostState(null, "Total Process Count", "SYSTEM",
                        Integer.toString(processCount), "Processes",
                        "Total Process Count", remoteInformation.getTimeStamp()));
            }
            runtimeService.printTime(LOG_NAME, "After process count");
            try {
                Integer threadCount = processInfo.getThreadCount();
                if (threadCount != null) {
                    remoteInformation.addState(new HostState(null, "Total Thread Count", "SYSTEM",
                            Integer.toString(threadCount), "Threads",
                            "Total Thread Count", remoteInformation.getTimeStamp()));
                }
            } catch (Exception e) {
                log.error("", e);
            }
            runtimeService.printTime(LOG_NAME, "After thread count");
            try {
                Date histStartDate = configService.getTimeHistogramStarted();
                Date histLastEndDate = configService.getTimeHistogramFinished();
                Long histRuntime = configService.getTimeTakenByLastHistogram();
                // The runtime is held in milliseconds, so 90000 becomes "90.0" seconds, stamped
                // with the last finish date. Without a runtime, only the dates below are added.
                if (histRuntime != null) {
                    remoteInformation.addState(new HostState(null, "Hist Runtime", "RA", (histRuntime / 1_000.0) + "", "Seconds", "RA", DateUtils.getDate(histLastEndDate)));
                }
                HashMap<String, Object> histogramDebugMap = new HashMap<String, Object>();
                // Both dates go into the map even when null.
                histogramDebugMap.put("HistLastStartDate", histStartDate);
                histogramDebugMap.put("HistLastEndDate", histLastEndDate);
                remoteInformation.addMapToDebug(histogramDebugMap);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            runtimeService.printTime(LOG_NAME, "After histogram graph time hostState");
            try {
                List<String> lastStacktrace = configService.getRecentGrabOfAllStacktraces();

                remoteInformation.addObjectToDebug("Last Restart Stacktrace", lastStacktrace);
            } catch (Exception e) {
                log.error("", e);
            }
            runtimeService.printTime(LOG_NAME, "After putting last restart stacktrace into debug");
        } catch (Exception e) {
            log.error("", e);
        }

        // ALWAYS RUN AT END
        addPlatformDebug(remoteInformation);

    }


}
