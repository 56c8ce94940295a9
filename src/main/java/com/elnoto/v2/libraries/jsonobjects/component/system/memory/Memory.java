/*
 * Records used and total physical memory, fixed at construction, and holds the memory sticks as
 * child components.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * The host's physical memory in bytes; its memory sticks, where known, are its components.
 */
public class Memory extends Component {

	private Long actualUsed;
	private Long total;

	/**
	 * Primitive parameters mean both values are always set; a caller without a reading cannot pass
	 * null.
	 */
	public Memory(long actualUsed, long total) {
		this.actualUsed = actualUsed;
		this.total = total;
	}

	/**
	 * Adds the sticks as components; null adds nothing.
	 */
	public void addMemorySticks(Collection<MemoryStick> memorySticks) {
		addComponents(memorySticks);
	}
}
