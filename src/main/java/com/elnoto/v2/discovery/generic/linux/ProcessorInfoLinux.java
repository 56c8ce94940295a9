/*
 * Gathers processor facts on Linux from the text output of standard tools. getCpuInventory reads
 * /proc/cpuinfo block by block, one CPU object per logical processor; getCpuUsage reads the idle
 * share from one batch run of top; getTotalCPUThreads reads the CPU count from lscpu. Usage and
 * inventory fall back to the superclass results when parsing yields nothing, and prepareForJson
 * adds the record's CPUs to it as components.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux @Default @ApplicationScoped
public class ProcessorInfoLinux extends ProcessorInfo {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ProcessorInfoLinux.class.getName());
	
	@Override
	public Collection<CPU> getCpuInventory() {
		Collection<CPU> resultItems = new ArrayList<>();
		// Blocks in /proc/cpuinfo are separated by blank lines, so each piece describes one
		// logical processor.
		String[] processors = Executor.Exec(new String[] {"cat", "/proc/cpuinfo"}).split("\n\n");
		for (String processor : processors) {
			CPU result = new CPU();
			for (String line: processor.split("\n")) {
				if (line.startsWith("vendor_id")) {
					result.setManufacturer(line.split(":")[1].trim());
				}
				if (line.startsWith("model name")) {
					result.setModel(line.split(":")[1].trim());
				}
				try {
					if (line.startsWith("cpu MHz")) {
						// "cpu MHz : 2400.000" becomes 2400 × 1,000,000 = 2400000000 Hz, rounded
						// to a whole number; a value that does not parse leaves the frequency
						// unset.
						result.setFrequency(Math.round(Double.parseDouble(line.split(":")[1].trim()) * 1000L*1000L));
					}
				} catch (NumberFormatException nfe) {}
				try {
					if (line.startsWith("cpu cores")) {
						result.setCoreCount(new Integer(line.split(":")[1].trim()));
					}
				} catch (NumberFormatException nfe) {}
				try {
					if (line.startsWith("siblings")) {
						result.setThreadCount(new Integer(line.split(":")[1].trim()));
					}
				} catch (NumberFormatException nfe) {}
				try {
					if (line.startsWith("cache size")) {
						// "cache size : 8192 KB" has KB removed and becomes 8192 × 1024 = 8388608
						// bytes.
						result.setCacheSize(new Long(line.split(":")[1].replace("KB","").trim()) * 1024L);
					}
				} catch (NumberFormatException nfe) {}
				if (line.startsWith("processor")) {
					// "processor : 3" gives the identifier "CPU3".
					result.setIdentifier("CPU" + line.split(":")[1].trim());
				}
			}
			
			resultItems.add(result);
		}
		if (resultItems.isEmpty()) {
			resultItems = super.getCpuInventory();
		}
		return resultItems;
	}

	@Override
	public Double getCpuUsage() {
		Double average = 0.0;
		// make multiple attempts
		try {
			String result = Executor.Exec(new String[] {"top", "-bn1"});
            // Takes the number before "id" on the "%Cpu(s):" summary line, that is, the idle
            // percentage.
            Matcher m = Pattern.compile("%Cpu\\(s\\):.*, ([0-9.]+) id.*").matcher(result);
            if (m.find()) {
            	// top reports idle percent; the result is the busy percent, so 92.5 id gives 7.5.
            	average = 100d - Double.parseDouble(m.group(1));
            } else {
            	average = null;
            }
		} catch (Exception e) {
			average = null;
		}
		// A missing match and a failed run both reach this fallback through a null average.
		if (average == null) {
			average = super.getCpuUsage();   // Attempt consecutive measure
		}
		if (average != null) {
			return average;
		}
		// Reached only when both top and the superclass fail; an error event is recorded and 0.0
		// is returned, so callers cannot tell a failure from an idle CPU.
		RockonTracker.addEvent(new Events("CPU Usage data grab failed", "52341897", "error", "All methods of getting CPU usage failed."));
		return 0.00;
	}

	@Override
	public int getTotalCPUThreads() {
		int threadCount = 0;
		try {
			String result = Executor.Exec(new String[] {"lscpu"});
            // The first "CPU(s):" line followed by a number wins; for example, "CPU(s):   8" gives
            // 8. With no match, or on an exception, the count stays 0.
            Matcher m = Pattern.compile("CPU\\(s\\):\\s+(\\d+)").matcher(result);
            if (m.find()) {
            	threadCount = Integer.parseInt(m.group(1));
            } 
            
		} catch (Exception e) {
			log.error("Exception getting total threads",  e);
		}
		return threadCount;
	}

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
    	// Keeps a reference to the record's CPU collection, taken before the superclass step runs,
    	// and adds that collection to the record as components afterward.
    	Collection<CPU> cpus = ri.getCpuInfo();
    	Map<String, Long> cpuStatus = new HashMap<>();
    	super.prepareForJson(ri);
    	ri.addComponents(cpus);
    }    

}
