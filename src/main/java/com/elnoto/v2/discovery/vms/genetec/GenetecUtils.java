/*
 * Supplies the logger named GenetecInfo, which the shared-memory manager and the SQL factory log
 * through.
 */
package com.elnoto.v2.discovery.vms.genetec;

import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

public class GenetecUtils {
	
	public static CustomLoggerAwareLogger getGenetecLogger(){
		return CustomLoggerAwareLogger.getLogger("GenetecInfo");
	}

}
