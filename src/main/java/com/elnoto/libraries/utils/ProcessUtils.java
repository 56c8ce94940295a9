/*
 * Process operations go to the ProcessTools bean, fetched from BeanHolder on each call. Memory
 * figures come from Sigar for the resident size and from Runtime for the heap. Nothing is kept
 * between calls besides the logger.
 */
package com.elnoto.libraries.utils;

import com.cysalio.tools.ProcessTools;
import com.elnoto.platform.BeanHolder;

import java.util.List;

import org.apache.log4j.Logger;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Static access to the process list and to this JVM's memory. Process lookups use a fresh
 * {@link ProcessTools} snapshot, so they match names by that bean's rule for this system (exact
 * name on Linux, executable name ignoring case on Windows).
 */
public class ProcessUtils {
	private static Logger log = Logger.getLogger(ProcessUtils.class.getName());

	public static boolean checkProcessRunning(String processName) {
		return BeanHolder.getBean(ProcessTools.class).isProcessRunning(processName);
	}

	/**
	 * Kills every process with this name.
	 */
	public static void killProcessesByName(String processName) {
		// PIDs are found by name and then looked up again through ProcessHandle. A PID whose
		// process has already exited is skipped by ifPresent. destroyForcibly only requests the
		// kill and does not wait for it.
		List<Long> pids = BeanHolder.getBean(ProcessTools.class).getPidsByName(processName);
		for (Long pid : pids) {
			log.debug("Killing " + processName + " (" + pid + ")");
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
		}
	}

	/**
	 * @return how many processes run on this system, or null if the list cannot be read
	 */
	public static Integer getNumberOfProcessesRunning() {
		try {
			// Any exception while listing is logged and gives null rather than 0, so callers can
			// tell an unknown count from an empty list.
			return BeanHolder.getBean(ProcessTools.class).getProcessList().size();
		} catch (Exception e) {
			log.error("Could not count processes", e);
			return null;
		}
	}

	/**
	 * @return the resident memory of this (Tomcat's) process in bytes
	 */
	public static long getTomcatMemoryUsage() {
		// A new Sigar is made on each call and closed in finally, so its native resources are
		// freed even when the read fails. A failure surfaces as IllegalStateException, not as a
		// default value.
		Sigar sigar = new Sigar();
		try {
			return sigar.getProcMem(sigar.getPid()).getResident();
		} catch (SigarException e) {
			throw new IllegalStateException("Could not read the process memory", e);
		} finally {
			sigar.close();
		}
	}

	/**
	 * @return the bytes of heap in use
	 */
	public static long getHeapUsed() {
		Runtime runtime = Runtime.getRuntime();
		// Heap in use is the reserved heap minus its free part: 512 MiB reserved with 200 MiB free
		// gives 312 MiB. Room not yet reserved up to the maximum heap is not counted.
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/**
	 * @return the bytes of heap the JVM has reserved
	 */
	public static long getHeapAllocated() {
		return Runtime.getRuntime().totalMemory();
	}
}
