/*
 * Reads processor load and inventory through Sigar and turns them into the agent's CPU objects.
 * Each public method opens its own Sigar instance and closes it before returning, ignoring any
 * error from closing. getCpuState fills a CpuState from the aggregate counters and adds a usage
 * percentage by calling getCpuUsage, which opens a second instance of its own. prepareForJson then
 * reads that state back from a RecordingAgentV2 and publishes the usage as a Load state, while
 * subclasses supply only the thread count.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.CpuState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.Collection;

import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public abstract class ProcessorInfo {

    private static CustomLoggerAwareLogger log =
            CustomLoggerAwareLogger.getLogger(ProcessorInfo.class.getName());

    /**
     * Get the cpu state using Sigar, and map it to CpuState
     *
     * @return the CPU state
     */
    public CpuState getCpuState() {
        // If reading the counters fails, the counter fields keep their defaults, but usage and
        // timestamp are still filled in.
        CpuState cpuState = new CpuState();
        Sigar sigar = new Sigar();
        Cpu cpu = null;
        try {
            cpu = sigar.getCpu();
        } catch (SigarException e) {
            log.error("", e);
        }
        if (cpu != null) {
            cpuState.idle = cpu.getIdle();
            cpuState.irq = cpu.getIrq();
            cpuState.softIrq = cpu.getSoftIrq();
            cpuState.nice = cpu.getNice();
            cpuState.stolen = cpu.getStolen();
            cpuState.system = cpu.getSys();
            cpuState.total = cpu.getTotal();
            cpuState.user = cpu.getUser();
            cpuState.wait = cpu.getWait();
        }
        // Null when getCpuUsage fails, which makes prepareForJson skip the Load state.
        cpuState.usagePercent = getCpuUsage();
        cpuState.timestamp = DateUtils.getDate();
        try {
            sigar.close();
        } catch (Exception e) {
        }
        return cpuState;
    }

    /**
     * Get the CPU inventory using Sigar, and map it to CPU
     *
     * @return a collection of cpu's
     */
    public Collection<CPU> getCpuInventory() {
        Collection<CPU> resultItems = new ArrayList<CPU>();
        Sigar sigar = new Sigar();
        CpuInfo[] cpuInfoList = null;
        try {
            log.info("Is Sigar Null? " + sigar);
            cpuInfoList = sigar.getCpuInfoList();
        } catch (SigarException e) {
            log.error("", e);
            try {
                sigar.close();
            } catch (Exception ex) {
            }
            return resultItems;
        }

        for (CpuInfo cpuInfo : cpuInfoList) {
            CPU cpu = new CPU();
            // Converts MHz to Hz; the Long makes the multiply 64-bit, so 3000 MHz gives
            // 3,000,000,000 rather than overflowing an int.
            cpu.setFrequency(new Long(cpuInfo.getMhz()) * 1000 * 1000);
            cpu.setCoreCount(cpuInfo.getTotalCores());
            cpu.setModel(cpuInfo.getModel());
            cpu.setIdentifier(cpu.getModel());

            // Skips an entry equal to one already collected, as decided by CPU's equals.
            if (!resultItems.contains(cpu)) {
                resultItems.add(cpu);
            }
            try {
                sigar.close();
            } catch (Exception e) {
            }
        }
        return resultItems;
    }

    /**
     * Get the cpu usage using Sigar
     *
     * @return a Double representing cpu usage percentage
     */
    public Double getCpuUsage() {
        log.info("Attempting Sigar");
        Double average = 0.0;
        Sigar sigar = new Sigar();
        try {
            CpuPerc[] cpu = sigar.getCpuPercList();
            int numcores = 0;

            for (CpuPerc perc : cpu) {
                average += perc.getCombined();
                ++numcores;
            }
            // Averages the per-core combined fractions and scales them to percent: cores at 0.2
            // and 0.6 give 100*0.8/2 = 40.0. An empty list divides 0.0 by 0 and yields NaN.
            average = (100.0d * average) / numcores;
        } catch (Exception ex) {
            log.error("", ex);
            // Null rather than 0.0 marks failure; prepareForJson checks for it.
            average = null;
        } finally {
            try {
                sigar.close();
            } catch (Exception e) {
            }
        }
        return average;
    }

    /**
     * Get the number of threads
     *
     * @return number of threads for container
     */
    public abstract int getTotalCPUThreads();

    public void prepareForJson(RecordingAgentV2 ri) {
        CpuState states = null;
        states = ri.getCpuStateInfo();

        // Skips publishing when no state was collected or usage could not be read.
        if (states != null && states.usagePercent != null) {
            ri.addState(new ValueDescState("Load", "CPU", states.usagePercent.toString(), "Percent", states.timestamp));
        }
    }
}
