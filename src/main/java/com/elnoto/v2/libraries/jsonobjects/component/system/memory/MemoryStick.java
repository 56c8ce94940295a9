/*
 * Records one memory module; its capacity is fixed when the object is built, while description and
 * status are set afterwards.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * One memory module, with its capacity in bytes.
 */
public class MemoryStick extends Component {

	private Long capacity;
	private String description;
	private String status;

	/**
	 * Boxed, so an unknown capacity may be null.
	 */
	public MemoryStick(Long capacity) {
		this.capacity = capacity;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
