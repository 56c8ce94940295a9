/*
 * Collects the injected fast-poll jobs and passes each finished recording-agent collection to each
 * job's postRARunPrep.
 */
package com.elnoto.v2.fastpolling;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class FastPollFactory {
	private static Logger log = Logger.getLogger(FastPollFactory.class.getName());

	@Inject private CameraFastPoll cameraFastPoll;
	@Inject private RecordingAgentFastPoll recordingAgentFastPoll;

	/**
	 * Builds a new list on each call, camera poll first, then recording-agent poll.
	 */
	public List<FastPoll> getAllFastPollClasses() {
		List<FastPoll> pollList = new ArrayList<FastPoll>();

		pollList.add(cameraFastPoll);
		pollList.add(recordingAgentFastPoll);

		return pollList;
	}

	/*
	 * For every fastpoll subclass that implements postRarunPrep it calls it with the
	 * recording agent.
	 */
	public void postRaCollection(RecordingAgentV2 raV2) {

		for (FastPoll fastPoll : getAllFastPollClasses()) {
			try {
				// RecordingAgentFastPoll throws UnsupportedOperationException here; it is
				// swallowed so the loop goes on, while any other exception leaves this method.
				fastPoll.postRARunPrep(raV2);
			} catch (UnsupportedOperationException e) {
				//Do nothing, its just not implemented
			}
		}
	}
}
