/*
 * Logs the average CPU usage across all cores together with the milliseconds elapsed since the
 * previous log call, or since construction for the first call.
 */
package com.cysalio.utils;

import com.cysalio.jsonobjects.CpuState;

import org.apache.log4j.Logger;
import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class LoggingUtils {
	private static Logger log = Logger.getLogger(LoggingUtils.class.getName());
	CpuState cpuState;
	Sigar sigar;
	Cpu cpu;
	
	
	public LoggingUtils(final Logger log){
		sigar = new Sigar();
		new CpuState();
	}

	/**
	 * Reset after each log line, so every line reports the interval since the one before.
	 */
	long startTime = System.currentTimeMillis();
	public void logCpuMemTime(final String logText) {
		try {
			cpu = sigar.getCpu();
		} catch (final Exception e) {
		}
		
		final double cpuUsage = getCpuUsage();
		log.debug("Cpu: "+cpuUsage+" Time from start: " + (System.currentTimeMillis() - startTime)+" --- "+logText);
		startTime = System.currentTimeMillis();
	}
	
	private double getCpuUsage() {
		double average=0.0;
		try {
			final Sigar sigar=new Sigar();
			final CpuPerc [] cpu= sigar.getCpuPercList();
			int numcores=0;
			for(final CpuPerc perc: cpu) {
			    average+=perc.getCombined();
			    numcores++;
			}
			// Combined values are per-core fractions, so two cores at 0.2 and 0.4 give (0.6*100)/2
			// = 30.0; a SigarException leaves 0.0.
			average=(average*100)/numcores;
		} catch (final SigarException se) {
			
		}
		return average;
	}
}
