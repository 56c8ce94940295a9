/*
 * A Stream built by the VMS-name constructor, so its identifier is the VMS name and its
 * inputNumber stays null.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;

/**
 * A stream as a VMS management server knows it, rather than a recorder.
 */
public class ManagementStream extends Stream {

	public ManagementStream(String vmsName, int identificationVersion) {
		super(vmsName, identificationVersion);
	}
}
