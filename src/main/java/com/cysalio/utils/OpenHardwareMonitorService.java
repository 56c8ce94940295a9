/*
 * Contract for detecting Open Hardware Monitor and updating and starting it when needed.
 */
package com.cysalio.utils;

import java.io.IOException;

public interface OpenHardwareMonitorService {

	public static final int OPEN_HARDWARE_MONITOR_NUMBER_OF_ATTEMPTS = 5;
	
	public boolean detectOhmRunning();
	public void updateAndRunOhmIfNeeded() throws IOException;
	
}
