/*
 * Linux system-information bean: strips directories from executable paths and describes the host
 * with a fixed label.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Linux @Default @ApplicationScoped
public class SystemInfoLinux extends SystemInfo {
	Logger log = CustomLoggerAwareLogger.getLogger(SystemInfoLinux.class);

	@Override
	protected String modifyExeName(String exeName) {
		try {
			// "/usr/bin/java" gives "java"; a name with no '/' has lastIndexOf -1, so it starts at
			// 0 and comes back whole. A null name hits the catch block and is returned as null.
			return exeName.substring(exeName.lastIndexOf("/")+1);
		} catch (Exception e) {
			log.warn("Error getting exeName");
			return exeName;
		}
	}
	
	@Override
	public String getHostDescription() {
		return "Linux System";
	}

}
