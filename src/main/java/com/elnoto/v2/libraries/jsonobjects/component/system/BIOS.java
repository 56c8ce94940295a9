/*
 * Records the description and status text of the main-board firmware as a plain component; only
 * the description can be read back.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * The firmware of the host's main board.
 */
public class BIOS extends Component {

	private String description;
	private String status;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
