/*
 * Gives subclasses a process-listing hook and builds two views on top of it. One view is a total
 * thread count read from the injected ProcessTools. The other is a map of processes grouped by
 * lowercased name, built from getProcesses. That map is cached in a static field for two minutes,
 * so every instance shares it, and calls within that window reuse it without calling getProcesses.
 */
package com.elnoto.v2.discovery;

import com.cysalio.tools.ProcessTools;
import com.elnoto.libraries.cache.ExpiringCacheItem;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class ProcessInfo {
	protected @Inject ProcessTools proc;
	public abstract Collection<ProcessItem> getProcesses();
	
	public Integer getThreadCount() {
		int threadCount = 0;
		// Refreshes the tool before reading its list, so the sum covers whatever getProcessList
		// returns after the refresh.
		proc.constructOrRefresh();
		for(ProcessItem pro:proc.getProcessList()) {
			threadCount += pro.getStateThreads();
		}
		return threadCount;
	}
	private final static long EXPIRATION_MS_FOR_PROCESSES_LIST_CACHE = 2*60*1000L;
	/**
	 * Static, so one cached map serves every ProcessInfo instance and subclass.
	 */
	private static ExpiringCacheItem<Map<String, List<ProcessItem>>> expiringProcessList = new ExpiringCacheItem<Map<String, List<ProcessItem>>>(null, -1L);
	public Map<String, List<ProcessItem>> getProcessItemsByExeName(){
		if(expiringProcessList.isExpired()) {
			Map<String, List<ProcessItem>> processMap = new HashMap<String, List<ProcessItem>>();
			Collection<ProcessItem> procs = getProcesses();
			for (ProcessItem proc : procs) {
				String procName = proc.getName();
				if (procName == null) {
					continue;
				}
				// Lowercasing merges names that differ only by case, so "App" and "app" land in
				// one list.
				procName = procName.toLowerCase();
				if (processMap.containsKey(procName) == false) {
					processMap.put(procName, new ArrayList<ProcessItem>());
				}
				processMap.get(procName).add(proc);
			}
			// Replaces the cache item instead of updating it; 2*60*1000 gives 120000 ms, which is
			// two minutes.
			expiringProcessList = new ExpiringCacheItem<Map<String, List<ProcessItem>>>(processMap, EXPIRATION_MS_FOR_PROCESSES_LIST_CACHE);
		}
		return expiringProcessList.getItem();
	}
}
