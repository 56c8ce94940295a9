package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.Measurement;

import java.util.Collection;
import java.util.List;

/**
 * Gets hardware data, CPU temps and fan speeds, from either IPMI or OpenHardwareMonitor
 *
 */
public abstract class HardwareInfo {
	
	/**
	 * General exception used to tell specific problems with how hardware is returned 
	 */
	public static class OpenHardwareMonitorException extends Exception {
		/**
		 * Leaves the message null, so callers cannot rely on getMessage() being set.
		 */
		public OpenHardwareMonitorException(){
		}
		
		public OpenHardwareMonitorException(String exceptionString) {
			super(exceptionString);
		}
	}
	
	/**
	 * Fixed text for the case where OpenHardwareMonitor is not running.
	 */
	public static final String OHM_DOWN_MESSAGE = "OpenHardwareMonitor not running"; 
	
	/**
	 * Gets most of the hardware data from openHardwareMonitor.
	 * @return Collection of {@link Measurement} objects
	 * @throws OpenHardwareMonitorException 
	 */
	public abstract Collection<Measurement> openHardwareMonitor() throws OpenHardwareMonitorException;
	
	/**
	 * Gets IPMI data for systems where the OpenHardwareMonitor doesn't work.
	 * @return collectionsOfAllMeasurements All hardware measurements that were discovered.
	 */
	public abstract List<Measurement> ipmi();
}
