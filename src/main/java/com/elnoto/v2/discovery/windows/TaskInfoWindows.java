/*
 * Reports the Windows task scheduler by looking up the service named Schedule and adding it as a
 * component of the given agent record.
 */
package com.elnoto.v2.discovery.windows;

import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.TaskInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.ServiceService;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class TaskInfoWindows extends TaskInfo {
	private static Logger log = Logger.getLogger(TaskInfoWindows.class.getName());	
	
    /**
     * Service lookup used to fetch the scheduler service by name.
     */
    @Inject
    private ServiceService servInfo;

	@Override
	public void populateTaskSchedulerStatus(RecordingAgentV2 ra) {
		WindowsServiceItem serv = servInfo.getServiceByName("Schedule");
		ra.addComponent(serv);
	}
}
