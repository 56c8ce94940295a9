/*
 * Serves as the Linux default OpenHardwareMonitorService, where updating and running the monitor
 * does nothing and detection always reports it as not running.
 */
package com.cysalio.utils.linux;

import com.cysalio.utils.OpenHardwareMonitorService;
import com.elnoto.platform.os.linux.Linux;

import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class OpenHardwareMonitorServiceLinux implements OpenHardwareMonitorService {
	@Override
	public void updateAndRunOhmIfNeeded() throws IOException {

	}
	
	@Override
	public boolean detectOhmRunning() {
		return false;
	}
}
