/*
 * Keeps a snapshot of the process list, taken from SystemInfo when the bean is constructed, and
 * answers name and PID queries against it through platform subclasses. The snapshot changes only
 * when constructOrRefresh is called again.
 */
package com.cysalio.tools;

import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.log4j.Logger;

public abstract class ProcessTools {
	private static Logger log = Logger.getLogger(ProcessTools.class.getName());

	@Inject protected SystemInfo systemInfo;
	
	protected List<ProcessItem> processes;

	@PostConstruct
	public void constructOrRefresh() {
		processes = systemInfo.getProcessList();
	}

	public List<ProcessItem> getProcessList(){
		return processes;
	}

	public abstract List<Long> getPidsByName(final String processName);
	public abstract String getNameFromPid(final Long pid);

	public Boolean isProcessRunning(final String procName){
		final List<Long> pids = getPidsByName(procName);
		return !pids.isEmpty();
	}

}
