/*
 * Linux task-scheduler bean whose populateTaskSchedulerStatus returns without touching the given
 * RecordingAgentV2, so no scheduler status is added.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.TaskInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class TaskInfoLinux extends TaskInfo
{
    @Override
    public void populateTaskSchedulerStatus(RecordingAgentV2 ra) { }
}
