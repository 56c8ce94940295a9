/*
 * Describes one reader, door or input of a panel by number, type and enabled flag, under an
 * identifier fixed at construction.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A reader, door or input of an access control panel, identified by its key within the panel.
 */
public class ACSensor extends Component {
	private Integer number;
	private String type;
	private Boolean enabled;

	public ACSensor(String identifier) {
		// The identifier is the key that getOrAddACSensor matches on.
		setIdentifier(identifier);
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
