/*
 * Collects host facts through Sigar: load average, per-process details, process counts, resource
 * limits, swap, thread CPU time, uptime and logged-in users. Every collector creates its own Sigar
 * instance, reads from it, then closes it, swallowing errors from both the read and the close. A
 * failed read therefore returns an empty list or an object left with its initial values rather
 * than throwing. getProcessList is the heaviest path, querying nine Sigar probes per pid and
 * merging whichever succeed into one ProcessItem, and getProcessListAsMapOfPidToProcessItem
 * re-keys that list by pid. Subclasses supply executable-name cleanup and the host description,
 * and prepareForJson publishes stored uptime as a state.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;
import com.elnoto.v2.libraries.jsonobjects.ProcessStats;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ResourceLimits;
import com.elnoto.v2.libraries.jsonobjects.Swap;
import com.elnoto.v2.libraries.jsonobjects.SystemData;
import com.elnoto.v2.libraries.jsonobjects.ThreadCpuStats;
import com.elnoto.v2.libraries.jsonobjects.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcCred;
import org.hyperic.sigar.ProcCredName;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcStat;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.ProcTime;
import org.hyperic.sigar.ResourceLimit;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ThreadCpu;
import org.hyperic.sigar.Uptime;
import org.hyperic.sigar.Who;

/**
 * System information collected using Sigar
 */
public abstract class SystemInfo {
    /**
     * Get the load average
     *
     * @return Array representing load average
     */
    public double[] getLoadAverage() {
        // Fallback when Sigar fails: a one-element array holding 0, so callers must not assume a
        // fixed length.
        double[] retVal = {0};

        Sigar sigar = new Sigar();
        try {
            retVal = sigar.getLoadAverage();
        } catch (SigarException e) {
        }
        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Converts a list of process items to a map of process items with the
     * process id set as the key.
     *
     * @return map of pid --> process item
     */
    public Map<Long, ProcessItem> getProcessListAsMapOfPidToProcessItem() {
        List<ProcessItem> sigarProcList = getProcessList();
        // Keyed by pid; if two items shared a pid, the later one in the list would replace the
        // earlier.
        Map<Long, ProcessItem> sigarProcMap = new HashMap<Long, ProcessItem>();
        for (ProcessItem procItem : sigarProcList) {
            // Item ids come from the same pid used to query Sigar, so keys match the pid list.
            sigarProcMap.put(procItem.getProcessId(), procItem);
        }
        return sigarProcMap;
    }

    /**
     * Get the list of running process ID's and associated data
     *
     * @return List of process items
     */
    public List<ProcessItem> getProcessList() {
        List<ProcessItem> retVal = new ArrayList<ProcessItem>();
        Sigar sigar = new Sigar();

        try {
            // If the pid list itself cannot be read, the outer catch leaves the result empty.
            long[] processes = sigar.getProcList();
            for (long pid : processes) {
                // Any unexpected exception while building one process drops only that process, not
                // the whole list.
                try {
                    ProcessItem process = new ProcessItem();
                    String[] processArgs;
                    ProcCpu processCpu;
                    try {
                        // Arguments act as the gate: a pid whose arguments cannot be read is left
                        // out entirely, while every later probe is optional.
                        processArgs = sigar.getProcArgs(pid);
                        // Assigning here keeps processCpu definitely assigned, so it stays null if
                        // getProcCpu below throws.
                        processCpu = null;
                    } catch (SigarException ex) {
                        continue; //could not access process
                    }

                    // Each remaining probe fails independently; a failure leaves its reference
                    // null and the matching fields of the item unset.
                    try {
                        processCpu = sigar.getProcCpu(pid);
                    } catch (SigarException e) {
                    }
                    ProcCred processCred = null;
                    try {
                        processCred = sigar.getProcCred(pid);
                    } catch (SigarException e) {
                    }
                    ProcCredName processCredName = null;
                    try {
                        processCredName = sigar.getProcCredName(pid);
                    } catch (SigarException e) {
                    }
                    ProcExe processExe = null;
                    try {
                        processExe = sigar.getProcExe(pid);
                    } catch (SigarException e) {
                    }
                    ProcFd processFd = null;
                    try {
                        processFd = sigar.getProcFd(pid);
                    } catch (SigarException e) {
                    }
                    ProcMem processMem = null;
                    try {
                        processMem = sigar.getProcMem(pid);
                    } catch (SigarException e) {
                    }
                    ProcState processState = null;
                    try {
                        processState = sigar.getProcState(pid);
                    } catch (SigarException e) {
                    }
                    ProcTime processTime = null;
                    try {
                        processTime = sigar.getProcTime(pid);
                    } catch (SigarException e) {
                    }

                    process.setProcessId(pid);
                    // CPU fields are copied from Sigar's ProcCpu; the percent is Sigar's own
                    // figure, not computed here.
                    if (processCpu != null) {
                        process.setCpuLastTime(processCpu.getLastTime());
                        process.setCpuPercent(processCpu.getPercent());
                        process.setCpuStartTime(processCpu.getStartTime());
                        process.setCpuSys(processCpu.getSys());
                        process.setCpuTotal(processCpu.getTotal());
                        process.setCpuUser(processCpu.getUser());
                    }
                    if (processCred != null) {
                        process.setCredentialsEffectiveGID(processCred.getEgid());
                        process.setCredentialsEffectiveUID(processCred.getEuid());
                        process.setCredentialsGid(processCred.getGid());
                        process.setCredentialsUid(processCred.getUid());
                        // Names are used only when the numeric credentials were also read.
                        if (processCredName != null) {
                            process.setCredentialsGroupName(processCredName.getGroup());
                            process.setCredentialsUserName(processCredName.getUser());
                        }
                    }
                    if (processExe != null) {
                        process.setExecutableCWD(processExe.getCwd());
                        // Without an executable name both name fields stay unset, leaving the
                        // state-name fallback further down.
                        if (processExe.getName() != null) {
                            String exeName = processExe.getName();
                            // The display name comes from the subclass's modifyExeName, while the
                            // raw name is kept as executableName.
                            String modifiedExeName = modifyExeName(exeName);
                            process.setName(modifiedExeName);
                            process.setExecutableName(exeName);
                        }
                    }
                    // Always set, since reaching here means the argument read succeeded.
                    process.setExecutableProcessArguments(processArgs);
                    // Open descriptor count, set only when the fd probe succeeded.
                    if (processFd != null) {
                        process.setProcessTotalFileDescriptors(processFd.getTotal());
                    }
                    if (processMem != null) {
                        process.setMemoryMajorFaults(processMem.getMajorFaults());
                        process.setMemoryMinorFaults(processMem.getMinorFaults());
                        process.setMemoryPageFaults(processMem.getPageFaults());
                        process.setMemoryResident(processMem.getResident());
                        process.setMemoryShared(processMem.getShare());
                        process.setMemorySize(processMem.getSize());
                    }
                    if (processState != null) {
                        // The state name is stored regardless and also drives the display-name
                        // fallback below.
                        process.setStateName(processState.getName());
                        // Fallback name when no executable name was found: the state name up to
                        // the first slash, so "kworker/0:1" becomes "kworker", and a name without
                        // a slash is used whole.
                        if (process.getName() == null && processState.getName() != null) {
                            process.setName(processState.getName().split("/")[0]);
                        }
                        // Sigar's int and char state fields are widened to long for the item's
                        // setters.
                        process.setStateNice((long) processState.getNice());
                        process.setStatePPID(processState.getPpid());
                        process.setStatePriority((long) processState.getPriority());
                        process.setStateProcessor((long) processState.getProcessor());
                        process.setStateState((long) processState.getState());
                        process.setStateThreads(processState.getThreads());
                        process.setStateTTY((long) processState.getTty());
                    }
                    // Start time is taken from ProcTime, alongside the separate CPU start time
                    // copied earlier from ProcCpu.
                    if (processTime != null) {
                        process.setStartTime(processTime.getStartTime());
                        process.setTimeSystem(processTime.getSys());
                        process.setTimeTotal(processTime.getTotal());
                        process.setTimeUser(processTime.getUser());
                    }
                    // Added only after all probes, so a process appears with whatever subset of
                    // data could be read.
                    retVal.add(process);
                } catch (Exception e) {
                }
            }
        } catch (SigarException e) {
        }
        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Modify a process executable name
     *
     * @return modified executable name
     */
    protected abstract String modifyExeName(String pName);

    /**
     * Return the process statistics of the system, using Sigar
     *
     * @return ProcessStats object
     */
    public ProcessStats getProcessStats() {
        ProcessStats retVal = new ProcessStats();
        Sigar sigar = new Sigar();

        try {
            ProcStat procStat = sigar.getProcStat();
            // On failure every field keeps the value the new ProcessStats was created with.
            retVal.Idle = procStat.getIdle();
            retVal.Running = procStat.getRunning();
            retVal.Sleeping = procStat.getSleeping();
            retVal.Stopped = procStat.getStopped();
            // Threads is a count from the same ProcStat read, next to the per-state process
            // counts.
            retVal.Threads = procStat.getThreads();
            retVal.Total = procStat.getTotal();
            retVal.Zombie = procStat.getZombie();
        } catch (SigarException e) {
        }
        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Return the resource limits of the system, using Sigar
     *
     * @return resourceLimits object
     */
    public ResourceLimits getResourceLimits() {
        ResourceLimits retVal = new ResourceLimits();
        Sigar sigar = new Sigar();
        try {
            // A failed read returns the ResourceLimits untouched, with its current and max pairs
            // left at their initial values.
            ResourceLimit resourceLimit = sigar.getResourceLimit();
            retVal.CoreCurrent = resourceLimit.getCoreCur();
            retVal.CoreMax = resourceLimit.getCoreMax();
            retVal.CpuCurrent = resourceLimit.getCpuCur();
            retVal.CpuMax = resourceLimit.getCpuMax();
            retVal.DataCurrent = resourceLimit.getDataCur();
            retVal.DataMax = resourceLimit.getDataMax();
            retVal.FileSizeCurrent = resourceLimit.getFileSizeCur();
            retVal.FileSizeMax = resourceLimit.getFileSizeMax();
            retVal.MemoryCurrent = resourceLimit.getMemoryCur();
            retVal.MemoryMax = resourceLimit.getMemoryMax();
            retVal.OpenFilesCurrent = resourceLimit.getOpenFilesCur();
            retVal.OpenFilesMax = resourceLimit.getOpenFilesMax();
            retVal.PipeSizeCurrent = resourceLimit.getPipeSizeCur();
            retVal.PipeSizeMax = resourceLimit.getPipeSizeMax();
            retVal.ProcessesCurrent = resourceLimit.getProcessesCur();
            retVal.ProcessesMax = resourceLimit.getProcessesMax();
            retVal.StackCurrent = resourceLimit.getStackCur();
            retVal.StackMax = resourceLimit.getStackMax();
            retVal.VirtualMemoryCurrent = resourceLimit.getVirtualMemoryCur();
            retVal.VirtualMemoryMax = resourceLimit.getVirtualMemoryMax();
        } catch (SigarException e) {
        }

        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Return the swap data of the system, using Sigar
     *
     * @return Swap object
     */
    public Swap getSwap() {
        Swap retVal = new Swap();
        Sigar sigar = new Sigar();
        try {
            // Fully qualified because this class's own Swap type is imported; the Sigar one is
            // mapped onto it.
            org.hyperic.sigar.Swap swap = sigar.getSwap();
            // Each Sigar swap value is copied without unit conversion.
            retVal.Free = swap.getFree();
            retVal.PageIn = swap.getPageIn();
            retVal.PageOut = swap.getPageOut();
            retVal.Total = swap.getTotal();
            retVal.Used = swap.getUsed();
        } catch (SigarException e) {
        }

        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Return the CPU usage values for the thread, using Sigar
     *
     * @return ThreadCpuStats object
     */
    public ThreadCpuStats getThreadCpuStats() {
        ThreadCpuStats retVal = new ThreadCpuStats();
        Sigar sigar = new Sigar();
        try {
            // Only system, user and total times are copied; a failed read leaves the new object's
            // initial values.
            ThreadCpu threadCpu = sigar.getThreadCpu();
            retVal.System = threadCpu.getSys();
            retVal.Total = threadCpu.getTotal();
            retVal.User = threadCpu.getUser();
        } catch (SigarException e) {
        }
        try {
            sigar.close();
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Return the uptime value, using Sigar
     *
     * @return uptime of system
     */
    public double getUptime() {
        // Zero is returned if Sigar cannot read uptime, which looks the same as a real zero.
        double retVal = 0;
        Sigar sigar = new Sigar();
        try {
            Uptime uptime = sigar.getUptime();
            retVal = uptime.getUptime();
        } catch (SigarException e) {
        }

        try {
            sigar.close();
        } catch (Exception e) {
        }

        return retVal;
    }

    /**
     * Create a list of users that are currently online, using Sigar
     *
     * @return List of user objects
     */
    public List<User> getUsersOnline() {
        List<User> users = new ArrayList<User>();
        Sigar sigar = new Sigar();
        try {
            // Each Who entry becomes one User, with no merging of repeated user names.
            Who[] whoList = sigar.getWhoList();
            for (Who who : whoList) {
                User user = new User();
                user.Device = who.getDevice();
                user.Host = who.getHost();
                user.User = who.getUser();
                // Login time is copied as Sigar reports it, without conversion.
                user.time = who.getTime();
                users.add(user);
            }
        } catch (SigarException e) {
        }

        try {
            sigar.close();
        } catch (Exception e) {
        }
        return users;
    }

    /**
     * Create a human-readable summary of the system
     *
     * @return human-readable system data
     */
    public abstract String getHostDescription();

    public void prepareForJson(RecordingAgentV2 ri) {
        SystemData systemData = null;
        systemData = ri.getSystemInfo();
        // Skipped when no system data or uptime was stored on the agent.
        if (systemData != null && systemData.Uptime != null) {
            // intValue() truncates to whole units before integer division by 60, so 3725 becomes
            // 62 Minutes; the timestamp is the agent's, not a fresh one.
            ri.addState(new HostState(null, "Uptime", "SYSTEM",
                    String.valueOf(systemData.Uptime.intValue() / 60),
                    "Minutes", "Uptime", ri.getTimeStamp()));
        }
    }
}
