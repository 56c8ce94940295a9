/*
 * Adds the host serial number to the inherited user name and password; the serial number says
 * which system the login belongs to.
 */
package com.elnoto.v2.libraries.jsonobjects.devicemanagment;

import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;

/**
 * The login of the video management system on this host, keyed by the host's serial number.
 */
public class VmsCredentialDto extends CredentialDto {
	private String serialNumber;

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
}
