/*
 * Gathers processor inventory, usage and thread count on Windows, mainly from WMI Win32_Processor
 * rows. When the agent record is prepared for JSON, it attaches hardware-monitor measurements to
 * the CPU components. Usage is tried through typeperf, then a sum over per-thread WMI counters,
 * then the parent class. If all three fail, the failure is recorded as an event and 0 is reported.
 * The WMI usage path divides by getTotalCPUThreads, and inventory falls back to the parent class
 * when WMI returns no processors.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.Measurement;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

@Windows
@Default
@ApplicationScoped
public class ProcessorInfoWindows extends ProcessorInfo {

    private static CustomLoggerAwareLogger log =  CustomLoggerAwareLogger.getLogger(ProcessorInfoWindows.class.getName());

    @Override
    public Collection<CPU> getCpuInventory() {
        Collection<CPU> resultItems = new ArrayList<>();
        Collection<WmiObject> wmiProcessors;
        try {
            wmiProcessors = WmiUtils.getQueryResults("select * from Win32_Processor");
        } catch (WmiUtils.NotWindowsException e) {
            return resultItems;
        }

        for(WmiObject cpu : wmiProcessors) {
            CPU result = new CPU();
            result.setManufacturer((String)cpu.get("Manufacturer"));
            result.setModel(((String)cpu.get("Name")).replaceAll("\\s+", " "));
            try {
                // MaxClockSpeed is in MHz, so "2400" becomes 2,400,000,000. A missing value also
                // lands in the catch, because parsing null throws NumberFormatException, and the
                // frequency is left null.
                result.setFrequency(new Long((String) cpu.get("MaxClockSpeed")) * 1000L * 1000L);
            } catch(NumberFormatException e) {
                //Do nothing, leave null
            }
            try {
                result.setCoreCount(new Integer((String) cpu.get("NumberOfCores")));
            } catch(NumberFormatException e) {
                //Do nothing, leave null
            }
            try {
                result.setThreadCount(new Integer((String) cpu.get("NumberOfLogicalProcessors")));
            } catch(NumberFormatException e) {
                //Do nothing, leave null
            }
            result.setDescription((String)cpu.get("Description"));
            try {
                // Cache sizes are reported in KB, so an L3 of "8192" gives 8,388,608 bytes. L2 is
                // used only when L3 could not be parsed; an L3 of "0" is kept as 0.
                result.setCacheSize(new Long((String) cpu.get("L3CacheSize")) * 1024L);
            } catch(NumberFormatException e) {
                //Do nothing, leave null
            }
            if(result.getCacheSize() == null) {
                try {
                    result.setCacheSize(new Long((String) cpu.get("L2CacheSize")) * 1024L);
                } catch(NumberFormatException e) {
                    //Do nothing, leave null
                }
            }
            result.setIdentifier((String)cpu.get("DeviceID"));
            resultItems.add(result);
        }
        // An empty WMI result defers to the parent class's inventory.
        if(resultItems.isEmpty()) {
            resultItems = super.getCpuInventory();
        }


        return resultItems;
    }

    @Override
    public Double getCpuUsage() {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("ProcessorInfo.getCpuUsage");
        Double average = null;
        // Since average starts as null, only the OS test decides this first stage. Each later
        // stage runs only if the earlier ones left average null, and the parent class is the last
        // source tried.
        if(average == null && SystemUtils.IS_OS_WINDOWS) {
            logger.info("Attempting typeperf");
            String execResult = Executor.Exec("typeperf -sc 1 -si 3 \"\\processor(_total)\\% processor time\"");
            // Captures the number in the second quoted field of the first matching output row, so
            // a row like "timestamp","12.5" yields 12.5. If no row matches, the WMI path is tried.
            Pattern p = Pattern.compile("\".*?\",\"(\\d+.\\d+)\"");
            Matcher m = p.matcher(execResult);
            if (m.find() && m.groupCount() > 0) {
                try {
                    average = Double.parseDouble(m.group(1));
                } catch (NumberFormatException e) {
                    logger.error("Parsing double", e);
                }
            }
        }
        if(average == null && SystemUtils.IS_OS_WINDOWS) {
            logger.info("Attempting WMI");
            Collection<WmiObject> processes = new ArrayList<>();
            try {
                // On NotWindowsException the list stays empty and the summing below is skipped.
                processes = WmiUtils.getQueryResults("select PercentProcessorTime from Win32_PerfFormattedData_PerfProc_Thread where PercentProcessorTime > 0 and not Name like \"_Total%\" and not Name like \"Idle%\" and not Name like \"wmiprvse%\"");
            } catch (WmiUtils.NotWindowsException e) {
                average = null;
            }
            // Sums PercentProcessorTime over every thread with a non-zero value, leaving out
            // _Total, Idle and wmiprvse threads, then divides by the logical processor count. For
            // example, threads at 40, 30 and 10 on 4 logical processors give 80 / 4 = 20.0. A
            // count below 1 is raised to 1 so the division stays defined.
            if(processes.size() > 0) {
                average = new Double(0);
                for (WmiObject process : processes) {
                    average = average + Integer.parseInt((String) process.get("PercentProcessorTime"));
                }
                int totalThreads = getTotalCPUThreads();
                if (totalThreads < 1) {
                    totalThreads = 1;
                }
                average = average / totalThreads;
            }
        }
        if(average == null) {
            average = super.getCpuUsage();
        }
        if(average != null) {
            return average;
        } else {
            // When every source fails, an error event is recorded and 0 is returned instead of
            // null, so callers cannot tell a failure from an idle CPU by the value alone.
            RockonTracker.addEvent(
                new Events(
                    "CPU Usage data grab failed",
                    "52341897",
                    "error",
                    "All methods of getting CPU usage failed."
                )
            );
            return 0D;
        }
    }

    @Override
    public int getTotalCPUThreads() {
        // Sums NumberOfLogicalProcessors over all processor rows, so two 8-thread processors give
        // 16. Rows with an unparseable value add nothing, and off Windows the result is 0.
        int threadCount = 0;
        if(SystemUtils.IS_OS_WINDOWS) {
            Collection<WmiObject> wmiProcessors;
            try {
                wmiProcessors = WmiUtils.getQueryResults("select * from Win32_Processor");
            } catch (WmiUtils.NotWindowsException e) {
                return threadCount;
            }
            for (WmiObject cpu : wmiProcessors) {
                try {
                    threadCount += Integer.parseInt((String) cpu.get("NumberOfLogicalProcessors"));
                } catch (NumberFormatException e) {
                    //Do nothing, we don't have a real value
                }
            }
        }
        return threadCount;
    }

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
        // Both collections are read before the parent's preparation runs.
        Collection<CPU> cpus = ri.getCpuInfo();
        Collection<Measurement> hardwareMon = ri.getWmiHwMonitor();
        //Prep main CPU component
        super.prepareForJson(ri);

        //Add more CPU components
        List<Measurement> cpuMeasureSpecifics = new ArrayList<>();
        // Measurements that have a CPU target, a CPU type and a type index are kept to attach to
        // each CPU below. Other CPU measurements and all GPU measurements are added as states on
        // the recording agent itself. Anything else, including measurements with a null target or
        // type, is dropped.
        if (hardwareMon != null) {
            for (Measurement measure : hardwareMon) {
                if(measure.getPertainsTo() != null && measure.getType() != null) {
                    if (measure.getPertainsTo().equals("CPU")) {
                        if (measure.getType().equals("CPU") && measure.getTypeIndex() != null) {
                            cpuMeasureSpecifics.add(measure);
                        } else {
                            ri.addState(new ValueDescState(null, measure.getGeneralType(), "CPU", measure.getValue().toString(), measure.getUnitValue(), measure.getMeasurementName(), measure.getTimestamp()));
                        }
                    } else if(measure.getPertainsTo().equals("GPU")) {
                        ri.addState(new ValueDescState(null, measure.getGeneralType(), "GPU", measure.getValue().toString(), measure.getUnitValue(), measure.getMeasurementName(), measure.getTimestamp()));
                    }
                }
            }
        }

        if (cpus != null) {
            for(CPU cpu : cpus) {
                // The pattern has one group and finds the first run of digits, so an identifier
                // such as "CPU0" qualifies. The digits only decide whether a CPU gets
                // measurements, and each qualifying CPU receives the whole kept list with the "CPU
                // " prefix removed from names, so "CPU Temperature" becomes "Temperature".
                Pattern p = Pattern.compile(".*?(\\d+).*?");
                if(cpu.getIdentifier() != null) {
                    Matcher m = p.matcher(cpu.getIdentifier());
                    if (m.find() && m.groupCount() == 1) {
                        for (Measurement measure : cpuMeasureSpecifics) {
                            try {
                                cpu.addState(new ValueDescState(null, measure.getGeneralType(), "CPU", measure.getValue().toString(), measure.getUnitValue(), measure.getMeasurementName().replace("CPU ", ""), measure.getTimestamp()));
                            }
                            catch(Exception e) {
                                log.error("", e);
                            }
                        }
                    }
                }
            }
            // The CPUs are added as components even when no measurements matched.
            ri.addComponents(cpus);
        }
    }

}
