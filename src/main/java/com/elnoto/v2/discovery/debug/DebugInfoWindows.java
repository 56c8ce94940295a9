/*
 * Collects Windows-only diagnostics into the agent's debug report by overriding the platform hook
 * of DebugInfo. Each section adds its result to the RecordingAgentV2 passed in, either as
 * routing-table lines, debug maps, a host state or events. Most sections sit in their own
 * try/catch that only logs, so a failing command or lookup leaves the other sections running. The
 * pagefile query and the WMI error check run outside any try. The three MSSQL probes run only when
 * the matching custom agent parameter is set.
 */
package com.elnoto.v2.discovery.debug;

import com.cysalio.utils.WmiUtils;
import com.elnoto.config.RAConfigService;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.raid.windows.RaidParser;
import com.elnoto.v2.discovery.windows.Wmi;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.io.File;
import java.util.HashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class DebugInfoWindows extends DebugInfo {
    /**
     * Supplies the custom agent parameters map that switches the MSSQL probes on.
     */
    @Inject private RAConfigService configService;
    @Inject private Logger log;
    /**
     * Iterating this Instance yields every available RaidParser bean, and each one contributes one
     * entry to the RAID debug map.
     */
    @Inject private Instance<RaidParser> raidParsers;
    @Inject private RandomDebuggingUtils randomDebuggingUtils;

    @Override
    protected void addPlatformDebug(RecordingAgentV2 remoteInformation) {
        try {
            // The netstat output lines are stored unchanged as the report's routing table.
            String[] cmd = {"netstat", "-ar"};
            String[] routingTable = Executor.execAndGetLines(cmd);
            remoteInformation.setRoutingTable(routingTable);
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // Log information about all java.exe processes on the machine
            randomDebuggingUtils.addInformationAboutProcessesByName(remoteInformation, "java.exe");
        } catch (Exception e) {
            log.error("", e);
        }

        // List the file names and sizes in the bundled JRE bin directory
        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                HashMap<String, Object> jreBinContents = null;
                jreBinContents = new HashMap<String, Object>();
                // The relative path is resolved against the process working directory, so the
                // listing depends on where the agent was started from.
                File[] bin = new File("../../jre7/bin").listFiles();
                // A marker entry labels this map among the other debug maps; after it, each file
                // name maps to its size in bytes.
                jreBinContents.put("JRE BIN CONTENTS", "JRE BIN CONTENS");
                for (File f : bin) {
                    jreBinContents.put(f.getName(), f.length());
                }
                remoteInformation.addMapToDebug(jreBinContents);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            HashMap<String, Object> netstatStatistics = null;
            netstatStatistics = new HashMap<String, Object>();
            String[] netstatCmd = {"netstat", "-s"};
            String[] net = Executor.execAndGetLines(netstatCmd);
            // All statistics lines go into the map as one array under a single key, not parsed
            // into fields.
            netstatStatistics.put("Netstat Statistics", net);
            remoteInformation.addMapToDebug(netstatStatistics);
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            if (SystemUtils.IS_OS_WINDOWS) {
                // Uptime is reported as a decimal string, so 3600 seconds becomes "3600.0" with
                // unit "Seconds".
                long secsAlive = Wmi.getRASecondsAlive();
                remoteInformation.addState(new HostState(null, "Time RA Process Alive", "RA", Double.toString(secsAlive), "Seconds", "RA", remoteInformation.getTimeStamp()));
            }
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // Only the value "true" for this parameter triggers the port search; the next two
            // probes use the same test with their own keys.
            if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("findMssqlPort"), "true")) {
                RandomDebuggingUtils.tryToFindMssqlPort();
            }
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("listMssql"), "true")) {
                RandomDebuggingUtils.addExecCommandOutputToJson(remoteInformation, "List MSSQL Instances", "sqlcmd -L");
            }
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("findMssqlDbNames"), "true")) {
                RandomDebuggingUtils.tryToFindMssqlDatabaseNames();
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // Checked after the WMI uptime query above, so a timeout in that call can show up here as
        // an info event.
        if (WmiUtils.isErrored()) {
            remoteInformation.addEvents(new Events("WMI Error Detected", "390345890", "info", "WMI call timed out"));
        }

        // This runs outside a try block, so an exception here leaves addPlatformDebug before the
        // RAID section.
        RandomDebuggingUtils.addExecCommandOutputToJson(remoteInformation, "Pagefile Info", "wmic pagefile list");

        try {
            HashMap<String, Object> raidOutputs = new HashMap<>();

            for (RaidParser parser : raidParsers) {
                // Each parser has its own try, so one failing parser drops only its own entry;
                // parsers that return the same key overwrite the earlier value.
                try {
                    raidOutputs.put(parser.getKey(), parser.parseData());
                } catch (Exception e) {
                    log.error("", e);
                }
            }

            // The map is added even when it is empty or every parser failed.
            remoteInformation.addMapToDebug(raidOutputs);
        } catch (Exception e) {
            log.error("", e);
        }

    }

}
