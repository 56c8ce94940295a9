/*
 * Records a match to a management server as a component whose identifier and identification both
 * come from the server name, under the given version.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * Names the management server a stream is matched to, under an identification version.
 */
public class ManagementServerMatch extends Component {

	public ManagementServerMatch(String serverName, int identificationVersion) {
		setIdentifier(serverName);
		setIdentification(serverName, identificationVersion);
	}
}
