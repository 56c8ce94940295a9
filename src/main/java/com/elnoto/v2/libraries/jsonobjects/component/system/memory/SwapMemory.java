/*
 * Records swap use and size, fixed at construction from primitives, together with the names of the
 * swap files or devices.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * The host's swap (virtual memory) in bytes and the files or devices it lives in. The partitions
 * holding those are referenced by identifier.
 */
public class SwapMemory extends Component {

	private Long used;
	private Long total;
	private Collection<String> swapLocations;

	public SwapMemory(long used, long total) {
		this.used = used;
		this.total = total;
	}

	public Collection<String> getSwapLocations() {
		return swapLocations;
	}

	public void setSwapLocations(Collection<String> swapLocations) {
		// Stores the caller's collection itself; the getter returns null until this is called.
		this.swapLocations = swapLocations;
	}
}
