/*
 * Base for fast-poll Quartz jobs that adds a hook run after each recording-agent collection.
 */
package com.elnoto.v2.fastpolling;

import com.elnoto.libraries.quartz.QuartzJob;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

public abstract class FastPoll extends QuartzJob {

	abstract protected void postRARunPrep(RecordingAgentV2 raV2);

}
