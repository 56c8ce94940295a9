/*
 * Runs the RA's start-up steps in order. It first undeploys old versions, then does OS-specific
 * setup, then logs whether this is a test system. Exceptions from the first two steps are logged,
 * so the later steps still run.
 */
package com.cysalio.utils;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.SharedUpdateUtils;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class RAInit {
	private static Logger log = Logger.getLogger(RAInit.class.getName());
	
	@Inject private OpenHardwareMonitorService openHardwareMonitorService;
	@Inject private SharedUpdateUtils sharedUpdateUtils;

	public void init() {
		log.debug("Every RA Send - RAInit running");
		// Undeploy any old versions
		try {
			sharedUpdateUtils.undeployAllOldVersions();
		} catch (final Exception e) {
			log.error("", e);
		}

		// Only Windows has real work, updating and running Open Hardware Monitor. The Linux step
		// does nothing, and other systems skip both.
		if (SystemUtils.IS_OS_WINDOWS) {
			raInitWindows();
		} else if (SystemUtils.IS_OS_LINUX) {
			raInitLinux();
		}
		
		if (BasicConfig.isTestSystem()) {
			log.debug("This RA is a test system");
		} else {
			log.debug("This RA is NOT a test system");
		}
		
		log.debug("Finished RAInit");
	}
	
	private void raInitWindows() {
		// Update and run Open Hardware Monitor if needed
		try {
			openHardwareMonitorService.updateAndRunOhmIfNeeded();
		} catch (final Exception e) {
			log.error("", e);
		}
	}
	
	private static void raInitLinux() {
	}
}
