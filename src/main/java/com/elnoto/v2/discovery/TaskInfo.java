/*
 * Declares one abstract hook that fills a recording agent object with task scheduler status.
 */
package com.elnoto.v2.discovery;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

public abstract class TaskInfo {
	public abstract void populateTaskSchedulerStatus(RecordingAgentV2 recordingAgent);

}
