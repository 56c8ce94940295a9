/*
 * Collects per-executable process statistics on Windows, first by sampling performance counters
 * with the typeperf command and, only if that yields no items, by WMI queries. Each path builds
 * two lists of key/value objects (identity fields such as pid, creation date, path and caption,
 * and performance fields such as memory, CPU and I/O) plus a pid-to-CPU-load map.
 * consolidateProcesses joins these by pid and sums all processes sharing an executable into one
 * ProcessItem. CPU figures are divided by the processor thread count from ProcessorInfo, and the
 * typeperf path takes paths and start times from SystemInfo. If neither path produces an item, a
 * failure event is recorded.
 */
package com.elnoto.v2.discovery.windows;

import com.google.common.collect.HashMultimap;
import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;

@Windows
@Default
@ApplicationScoped
public class ProcessInfoWindows extends ProcessInfo {
	
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ProcessInfoWindows.class.getName());	 

	/**
	 * Keys that consolidateProcesses reads from performance objects; the typeperf path writes its
	 * counter values under these same keys so both sources go through one merge.
	 */
	private static final String WMI_PROCESS_PERF_MEMORY_USAGE = "WorkingSet";
	private static final String WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE = "PrivatePageCount";
	private static final String WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE = "VirtualSize";
	private static final String WMI_PROCESS_PERF_CPU_USAGE = "CpuUsage";
	private static final String WMI_PROCESS_PERF_PROCESSOR_TIME = "PercentProcessorTime";
	private static final String WMI_PROCESS_PERF_READ_IO_OVERALL = "IOReadBytesPersec";
	private static final String WMI_PROCESS_PERF_WRITE_IO_OVERALL = "IOWriteBytesPersec";

	/**
	 * IDProcess identifies performance objects and ProcessID identifies identity objects; the
	 * remaining three are identity fields.
	 */
	private static final String WMI_PROCESS_ID_PREFIX = "IDProcess";
	private static final String WMI_PROCESS_ID_POSTFIX = "ProcessID";
	private static final String WMI_PROCESS_CREATION_DATE = "CreationDate";
	private static final String WMI_PROCESS_EXE_PATH = "ExecutablePath";
	private static final String WMI_PROCESS_CAPTION = "Caption";

	/**
	 * Each pattern captures the instance name between the parentheses of a counter path, e.g. a
	 * key ending in Process(foo)\Working Set gives foo, which is the join key between counters.
	 */
	private static final Pattern cpuUsagePattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\% Processor Time");

	private static final Pattern memUsagePattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\Working Set");

	private static final Pattern memUsagePrivatePattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\Private Bytes");

	private static final Pattern memUsageVirtualPattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\Virtual Bytes");

	private static final Pattern pidPattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\ID Process");

	private static final Pattern ioReadPattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\IO Read Bytes/sec");

	private static final Pattern ioWritePattern = 
			Pattern.compile("Process\\((.+?)\\)\\\\IO Write Bytes/sec");

	/**
	 * Supplies the CPU thread count used to scale per-process CPU percentages.
	 */
	@Inject 
	private ProcessorInfo processorInfo;
	
	/**
	 * Supplies the pid-keyed ProcessItem map whose executable names and start times the typeperf
	 * path depends on.
	 */
	@Inject
	private SystemInfo systemInfo;
	 
	/**
	 * Tries typeperf, then WMI only when typeperf gave nothing, so the result comes from a single
	 * source. Returns early with an empty set, without the failure event, when the WMI helper
	 * reports a non-Windows system.
	 */
	@Override
	public Collection<ProcessItem> getProcesses(){
		Set<ProcessItem> resultSet = new HashSet<ProcessItem>();
		boolean success = false;
		log.info("In getProcesses");
		
		// Replacing zero with 1 keeps the CPU divisions below from dividing by zero.
		int threadCount = processorInfo.getTotalCPUThreads();
		if (threadCount == 0) {
			threadCount = 1;
		}

		if (success == false && SystemUtils.IS_OS_WINDOWS) {
			log.info("In typeperf");
			// A pid missing from this map is dropped later, since typeperf alone gives no
			// executable path or start time.
			Map<Long, ProcessItem> pidToSigarProcess = systemInfo.getProcessListAsMapOfPidToProcessItem(); 
			log.info("sigar pid count: " + pidToSigarProcess.keySet().size());
			
			Collection<WmiObject> processPerfList = new ArrayList<WmiObject>();
			Collection<WmiObject> processInfoList = new ArrayList<WmiObject>();
			// One sample (-sc 1) at a 3-second interval (-si 3) of seven counters over every
			// process instance; the quoted counter paths come back as the keys of the parsed map.
			String[] command = {
					"typeperf", "-sc", "1", "-si", "3",
					"\"\\Process(*)\\% Processor Time\"",
					"\"\\Process(*)\\ID Process\"",
					"\"\\Process(*)\\Working Set\"",
					"\"\\Process(*)\\Virtual Bytes\"",
					"\"\\Process(*)\\Private Bytes\"",
					"\"\\Process(*)\\IO Read Bytes/sec\"",
					"\"\\Process(*)\\IO Write Bytes/sec\""
			};
			// Keys are counter paths from typeperf's header row; values are the averaged readings
			// for each.
			HashMap<String, Double> processes = TypeperfReader.runAndGetAverage(command);

			log.info("typeperf key count: " + processes.keySet().size());
			// process all the results, changing them into WMI objects
			HashMap<String, Double> nameToCpuUsageMap = new HashMap<String, Double>();
			// Counter values are keyed by instance name, while pids map pid to name; the name
			// links a pid to its counters.
			HashMap<String, Long> nameToMemUsageMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToMemUsagePrivateMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToMemUsageVirtualMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToReadIOMap = new HashMap<String, Long>();
			HashMap<String, Long> nameToWriteIOMap = new HashMap<String, Long>();
			HashMap<Long, String> pidToNameMap = new HashMap<Long, String>();
			HashMap<Long, Double> pidToCpuLoad = new HashMap<Long, Double>();
			// Pids of the _Total, Idle and wmiprvse instances, removed only after the loop so
			// every name is already mapped.
			ArrayList<Long> pidsToSkip = new ArrayList<Long>();
			// Each key carries one counter; the else-if chain routes it by counter text to the
			// matching pattern.
			for (String key : processes.keySet()) {
				if (key.contains("% Processor Time")) {
					Matcher matcher = cpuUsagePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							// E.g. 200 on an 8-thread machine becomes 25; a null value fails to
							// unbox and throws NullPointerException, which skips the entry.
							nameToCpuUsageMap.put(matcher.group(1), processes.get(key) / threadCount);
						} catch (NullPointerException e) {
							// ignore
						}
					}
				} else if (key.contains("ID Process")) {
					Matcher matcher = pidPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						// skip the _Total, Idle and wmiprvse processes
						try {
							if (processes.get(key) != null) {
								// The counter value is a double, so longValue truncates it to the
								// pid.
								Long pid = processes.get(key).longValue();
								String match = matcher.group(1).toLowerCase();
								// Names are compared in lower case; the pid is still mapped to its
								// name so the skip loop below can find it.
								if (match.equals("_total") || match.equals("idle") || match.contains("wmiprvse")) {
									pidsToSkip.add(pid);
								}
								pidToNameMap.put(pid, matcher.group(1));
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				} else if (key.contains("Working Set")) {
					Matcher matcher = memUsagePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null) {
								Long mem = processes.get(key).longValue();
								nameToMemUsageMap.put(matcher.group(1), mem);
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				} else if (key.contains("Private Bytes")) {
					Matcher matcher = memUsagePrivatePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null) {
								Long mem = processes.get(key).longValue();
								nameToMemUsagePrivateMap.put(matcher.group(1), mem);
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				} else if (key.contains("Virtual Bytes")) {
					Matcher matcher = memUsageVirtualPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null) {
								Long mem = processes.get(key).longValue();
								nameToMemUsageVirtualMap.put(matcher.group(1), mem);
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				} else if (key.contains("IO Read Bytes/sec")) {
					Matcher matcher = ioReadPattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null) {
								Long bytes = processes.get(key).longValue();
								nameToReadIOMap.put(matcher.group(1), bytes);
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				} else if (key.contains("IO Write Bytes/sec")) {
					Matcher matcher = ioWritePattern.matcher(key);
					if (matcher.find() && matcher.groupCount() > 0) {
						try {
							if (processes.get(key) != null) {
								Long bytes = processes.get(key).longValue();
								nameToWriteIOMap.put(matcher.group(1), bytes);
							}
						} catch (NumberFormatException e) {
							continue;
						}
					}
				}
			}
			// Removing the pid from pidToNameMap is what keeps a skipped instance out of the
			// result loop that follows.
			for (Long pid : pidsToSkip) {
				String name = pidToNameMap.get(pid);
				if (name != null) {
					nameToMemUsageMap.remove(name);
					nameToCpuUsageMap.remove(name);
					pidToNameMap.remove(pid);
				}
			}

			// loop over the pid list we have
			for (Long pid : pidToNameMap.keySet()) {
				// Pids without a ProcessItem or executable name are skipped, so they also get no
				// entry in pidToCpuLoad.
				ProcessItem item = pidToSigarProcess.get(pid);
				if (item == null || item.getExecutableName() == null) {
					continue;
				}
				
				String processPath = item.getExecutableName();
				Date startTime = null;
				try {
					// Any exception leaves startTime null; no creation date is then stored, and
					// consolidateProcesses drops this pid.
					startTime = new Date(item.getStartTime());
				} catch (Exception e) {
					// ignore
				}
				
				// Values are stored as strings because consolidateProcesses parses them with the
				// Long and Double constructors.
				WmiObject processPerf = new WmiObject();
				processPerf.put(WMI_PROCESS_ID_PREFIX, pid.toString());
				String processName = pidToNameMap.get(pid);
				// Pairs each output key with the name-keyed map holding its value, so one loop
				// copies whichever counters exist for this instance.
				Map<String, Map> lookupMap = new HashMap<String, Map>();
				lookupMap.put(WMI_PROCESS_PERF_MEMORY_USAGE, nameToMemUsageMap);
				lookupMap.put(WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE, nameToMemUsagePrivateMap);
				lookupMap.put(WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE, nameToMemUsageVirtualMap);
				lookupMap.put(WMI_PROCESS_PERF_CPU_USAGE, nameToCpuUsageMap);
				lookupMap.put(WMI_PROCESS_PERF_READ_IO_OVERALL, nameToReadIOMap);
				lookupMap.put(WMI_PROCESS_PERF_WRITE_IO_OVERALL, nameToWriteIOMap);
				if (processName != null) {
					for (Map.Entry<String, Map> entry : lookupMap.entrySet()) {
						if (entry.getValue().get(processName) != null) {
							processPerf.put(entry.getKey(), entry.getValue().get(processName).toString());
						}
					}
					// The already-scaled CPU value is also kept by pid, used by
					// consolidateProcesses when an object has no CpuUsage.
					pidToCpuLoad.put(pid, nameToCpuUsageMap.get(processName));
				}
				// Added even when no counter matched; consolidateProcesses then fails to parse the
				// absent memory values and drops the object.
				processPerfList.add(processPerf);
				
				
				WmiObject processInfo = new WmiObject();
				if (startTime != null) {
					// Stored in the timestamp form that consolidateProcesses turns back into a
					// Date with Wmi.convertFromWMITimestamp.
					processInfo.put(WMI_PROCESS_CREATION_DATE, Wmi.convertToWMITimestamp(startTime));
				}
				processInfo.put(WMI_PROCESS_ID_POSTFIX, pid.toString());
				processInfo.put(WMI_PROCESS_EXE_PATH, processPath);
				
				// The caption is the text after the last backslash, lowercased, e.g.
				// C:\apps\Tool.exe gives tool.exe; a path with no backslash, or one ending in a
				// backslash, is kept whole with its backslashes removed.
				int lastIndex = processPath.lastIndexOf("\\");
				if (lastIndex > 0 && lastIndex < processPath.length()-1) {
					processPath = processPath.substring(lastIndex+1);
				}
				processInfo.put(WMI_PROCESS_CAPTION, processPath.replaceAll("\\\\", "").toLowerCase());
				processInfoList.add(processInfo);				
			}

			// Only the item count decides success, so an empty typeperf result lets the WMI path
			// run.
			resultSet.addAll(consolidateProcesses(processInfoList, processPerfList, pidToCpuLoad));
			success = resultSet.size() > 0;
			log.info("typeperf result size: " + resultSet.size());
		}
		
		
		// Fallback reading the same data from WMI classes; the _Total, Idle and wmiprvse instances
		// are excluded in the queries themselves.
		if (success == false && SystemUtils.IS_OS_WINDOWS) {
			Collection<WmiObject> processPerfFormattedProcesses = new ArrayList<WmiObject>();
			Collection<WmiObject> processPerfFormattedThreads = new ArrayList<WmiObject>();
			Collection<WmiObject> processIds = new ArrayList<WmiObject>();
			
			log.info("In wmi");
			
			try {
				processPerfFormattedProcesses = WmiUtils.getQueryResults("select * from Win32_PerfFormattedData_PerfProc_Process where Name != \"_Total\" and Name != \"Idle\" and not Name like \"wmiprvse%\"");
				processPerfFormattedThreads = WmiUtils.getQueryResults("select IDProcess, PercentProcessorTime from Win32_PerfFormattedData_PerfProc_Thread where not Name like \"_Total%\" and not Name like \"Idle%\" and not Name like \"wmiprvse%\"");
				// Selects just the four identity fields consolidateProcesses reads.
				processIds = WmiUtils.getQueryResults("select " + WMI_PROCESS_ID_POSTFIX + ", " + WMI_PROCESS_CREATION_DATE + ", " + WMI_PROCESS_CAPTION + ", " + WMI_PROCESS_EXE_PATH + " from Win32_Process");
			} catch (WmiUtils.NotWindowsException e) {
				// Returns the empty set directly, so no failure event is recorded.
				return resultSet;
			}
			log.info("processPerfFormattedProcesses count: " + processPerfFormattedProcesses.size());
			log.info("processPerfFormattedThreads count: " + processPerfFormattedThreads.size());
			log.info("processIds count: " + processIds.size());
						 
			// Per-process CPU here is summed from that process's threads and scaled by the thread
			// count.
			HashMap<Long, Double> pidToCpuLoad = getCpuLoadByPid(processPerfFormattedThreads, threadCount);
			resultSet.addAll(consolidateProcesses(processIds, processPerfFormattedProcesses, pidToCpuLoad));
			success = resultSet.size() > 0;
			log.info("wmi result size: " + resultSet.size());
		}	 
				
		// Reached when neither path gave an item, including on a non-Windows system where both
		// blocks are skipped.
		if (!success) {
			RockonTracker.addEvent(new Events("Process info data grab failed", "52341897", "error",
					"All methods of getting info about processes have failed."));
		}

		return resultSet;
	}
	
	/**
	 * Joins identity objects to performance objects by pid and merges all performance objects with
	 * the same executable path (or caption when no path) into one ProcessItem: memory, I/O and CPU
	 * are summed, pid and start time come from the earliest-started instance, and the name is the
	 * shortest caption. A performance object is dropped if its pid or any memory or I/O value
	 * fails to parse, or if its pid has no identity entry.
	 */
	private Collection<ProcessItem> consolidateProcesses(Collection<WmiObject> processInfo, Collection<WmiObject> processPerformance, HashMap<Long, Double> pidToCpuLoad) {		
		Set<ProcessItem> resultSet = new HashSet<ProcessItem>();
		// Per-object values keyed by the performance object, filled by the second loop and read by
		// the third.
		HashMap<WmiObject, Long> wmiObjToStartTime = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToPrivateMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToVirtualMemUsage = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToPid = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Double> wmiObjToCpuLoad = new HashMap<WmiObject, Double>();
		HashMap<WmiObject, Long> wmiObjToReadIOOverall = new HashMap<WmiObject, Long>();
		HashMap<WmiObject, Long> wmiObjToWriteIOOverall = new HashMap<WmiObject, Long>();
		HashMultimap<String, WmiObject> executableNameToInstances = HashMultimap.create();
		
		HashMap<Long, Long> pidToStartTime = new HashMap<Long, Long>();
		HashMap<Long, String> pidToExecutable = new HashMap<Long, String>();
		HashMap<Long, String> pidToName = new HashMap<Long, String>();
		for (WmiObject process : processInfo) {
			// must check for null, and there might be an error string in there
			String dateStr =  (String) process.get(WMI_PROCESS_CREATION_DATE);
			// An identity entry without a creation date is skipped, and with it every performance
			// object of that pid, since the pid never reaches pidToExecutable.
			if (dateStr == null || dateStr.contains("null")) {
				continue;
			}
			Date date = Wmi.convertFromWMITimestamp((String) process.get(WMI_PROCESS_CREATION_DATE));
			Long pid = null; 
			try {
				pid = new Long((String) process.get(WMI_PROCESS_ID_POSTFIX));
			} catch (NumberFormatException e) {
				// sometimes the process id comes back as an error code, so skip over stuff like that
				continue;
			}
			pidToStartTime.put(pid, date.getTime());
			// The executable path is the grouping key; the caption stands in when the path is
			// null.
			String name = (String) process.get(WMI_PROCESS_EXE_PATH);
			if (name == null) {
				name = (String) process.get(WMI_PROCESS_CAPTION);
			}
			pidToExecutable.put(pid, name);
			pidToName.put(pid, (String) process.get(WMI_PROCESS_CAPTION));
		} 
		
		for (WmiObject process : processPerformance) {			
			try {
				Long pid = new Long((String) process.get(WMI_PROCESS_ID_PREFIX));				
				Double cpuLoad = null;
				if (process.get(WMI_PROCESS_PERF_CPU_USAGE) != null) {
					// A set CpuUsage value takes precedence; otherwise the per-pid load map
					// supplies it.
					cpuLoad = new Double((String) process.get(WMI_PROCESS_PERF_CPU_USAGE));
				}
				if (cpuLoad == null) {
					cpuLoad = pidToCpuLoad.get(pid);
				}
				// A missing or non-numeric value throws NumberFormatException here, which drops
				// the whole object.
				Long memSize = new Long((String) process.get(WMI_PROCESS_PERF_MEMORY_USAGE));
				Long privateMemSize = new Long((String) process.get(WMI_PROCESS_PERF_PRIVATE_MEMORY_USAGE));
				Long virtualMemSize = new Long((String) process.get(WMI_PROCESS_PERF_VIRTUAL_MEMORY_USAGE));
				Long readIOOverall= new Long((String) process.get(WMI_PROCESS_PERF_READ_IO_OVERALL));
				Long writeIOOverall = new Long((String) process.get(WMI_PROCESS_PERF_WRITE_IO_OVERALL));
				Long startTime = pidToStartTime.get(pid); 
				String executable = pidToExecutable.get(pid);
				if (executable == null) {
					continue;
				}
				
				// A missing load or one above 100 falls back to PercentProcessorTime, which is not
				// scaled by thread count; if that field is absent the value stays, e.g. 130
				// remains 130.
				if (cpuLoad == null || cpuLoad > 100) {
					log.debug("Had to fall back to process value for " + pidToName.get(pid) + " because got " + 
							cpuLoad);
					if (process.get(WMI_PROCESS_PERF_PROCESSOR_TIME) != null) {
						cpuLoad = new Double((String) process.get(WMI_PROCESS_PERF_PROCESSOR_TIME));
					}
				}
				
				
				wmiObjToPid.put(process, pid);
				wmiObjToCpuLoad.put(process, cpuLoad);
				wmiObjToMemUsage.put(process, memSize);
				wmiObjToPrivateMemUsage.put(process, privateMemSize);
				wmiObjToVirtualMemUsage.put(process, virtualMemSize);		
				wmiObjToStartTime.put(process, startTime);
				wmiObjToReadIOOverall.put(process, readIOOverall);
				wmiObjToWriteIOOverall.put(process, writeIOOverall);
				executableNameToInstances.put(executable, process);
			} catch (NumberFormatException e) {
				// skip entries with values that cannot be parsed
				continue;
			}
		}
				
		for (String executableName : executableNameToInstances.keySet()) {
			double totalCPU = 0.0d;
			long totalRAM = 0;
			long totalRAMPrivate = 0;
			long totalRAMVirtual = 0;
			long totalReadIOOverall = 0;
			long totalWriteIOOverall = 0;
			Long pid = null;
			Long oldestStartTime = null;
			String name = null;
			for (WmiObject process : executableNameToInstances.get(executableName)) {
				if (wmiObjToCpuLoad.get(process) != null) {
					totalCPU += wmiObjToCpuLoad.get(process);
				}
				// None of these lookups is null: a pid reaches pidToExecutable only after its
				// start time is stored, and every map is filled for each grouped object together.
				totalRAM += wmiObjToMemUsage.get(process);
				totalRAMPrivate += wmiObjToPrivateMemUsage.get(process);
				totalRAMVirtual += wmiObjToVirtualMemUsage.get(process);
				totalReadIOOverall += wmiObjToReadIOOverall.get(process);
				totalWriteIOOverall += wmiObjToWriteIOOverall.get(process);
				// Pid and start time come from the earliest start, e.g. instances started at 100
				// and 50 give the pid of the one at 50; ties keep the first seen.
				if (oldestStartTime == null || oldestStartTime > wmiObjToStartTime.get(process)) {
					oldestStartTime = wmiObjToStartTime.get(process);
					pid = wmiObjToPid.get(process);
				}
				String caption = pidToName.get(wmiObjToPid.get(process));
				if (caption != null) {
					// The shortest caption wins, e.g. tool.exe over tool-helper.exe.
					if (name == null || name.length() > caption.length()) {
						name = caption;
					}
				}
			}
			ProcessItem item = new ProcessItem();
			// Identifier and executable name are both the group key, giving one item per
			// executable.
			item.setIdentifier(executableName);
			item.setExecutableName(executableName);
			item.setName(name);
			item.setProcessId(pid);
			item.setCpuPercent(totalCPU);
			item.setMemorySize(totalRAM);
			item.setPrivateMemorySize(totalRAMPrivate);
			item.setVirtualMemorySize(totalRAMVirtual);
			item.setIOOverallRead(totalReadIOOverall);
			item.setIOOverallWrite(totalWriteIOOverall);
			item.setStartTime(oldestStartTime);
			resultSet.add(item);
		}
		return resultSet;
	}
	
	/**
	 * For PerfFormattedData: start with the thread set and get the CPU load for each process
	 */
	private HashMap<Long, Double> getCpuLoadByPid(Collection<WmiObject> wmiThreads, int cpuThreadCount) {
		HashMap<Long, Double> pidToCpuLoad = new HashMap<Long, Double>();
		
		// first get all the threads and key them by process id
		HashMultimap<Long, WmiObject> pidToThreads = HashMultimap.create();
		for (WmiObject thread : wmiThreads) {
			try {
				// Threads whose IDProcess does not parse as a long are left out.
				Long pid = new Long((String) thread.get(WMI_PROCESS_ID_PREFIX));
				pidToThreads.put(pid, thread);
			} catch (NumberFormatException e) {
				// ignore if problem
				continue;
			}
		}
		

		// now for each process see if we can add up the CPU load
		for (Long processId : pidToThreads.keySet()) {			
			Double totalCPU = 0.0d;
			for (WmiObject thread : pidToThreads.get(processId)) {
				try {
					// PercentProcessorTime must parse as an integer; a decimal or missing value is
					// skipped for that thread.
					totalCPU += new Integer((String) thread.get(WMI_PROCESS_PERF_PROCESSOR_TIME));
				} catch (NumberFormatException e) {
					// ignore if we cannot parse it.
					continue;
				}
			}
			// E.g. threads at 50 and 30 on a 4-thread machine give (50 + 30) / 4 = 20.
			pidToCpuLoad.put(processId,  totalCPU/cpuThreadCount);
		}
		
		return pidToCpuLoad;
	}
	
}
