/*
 * Reports Linux operating-system facts: the distribution description, taken from the output of
 * lsb_release -d, and whether a restart is pending, judged by whether a flag file exists.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.OperatingSystemInfo;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Linux @Default @ApplicationScoped
public class OperatingSystemInfoLinux extends OperatingSystemInfo {
	private static Logger log = CustomLoggerAwareLogger.getLogger(OperatingSystemInfoLinux.class);
	
    @Override
    public String getOperatingSystemName() {
    	try {
    		// For output such as "Description:\tSome Distro", the text after the first colon is
    		// trimmed and returned; a timeout, an exception or output with no colon surfaces as an
    		// unchecked RuntimeException.
    		String osName = Executor.ThreadedTimeoutExec("lsb_release -d", 10 * 1000).split(":")[1].trim();
    		return osName;
    	} catch (Exception e) {
    		throw new RuntimeException();
    	}
    }

    @Override
    public Boolean getDoesOsNeedRestart() {
    	// Only the presence of the file counts; its contents are never read.
    	return (new File("/var/run/reboot-required").exists());
    }
    
}
