package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.BIOS;

/**
 * <p>Wrapper class for querying things like BIOS, baseboard, and system information.</p>
 *
 */
public abstract class BoardInfo {

	/**
	 * Retrieve the {@link BIOS} information for the host.
	 * 
	 * @return BIOS information
	 */
	public abstract BIOS getBios();
	
	/**
	 * Prepares the Recording agent to be serialized to JSON.
	 */
	public abstract void prepareForJson(RecordingAgentV2 ra);
}
