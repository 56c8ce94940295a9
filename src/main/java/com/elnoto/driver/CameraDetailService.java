package com.elnoto.driver;

import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;

/**
 * Reads a camera's details from the camera itself, through its manufacturer's API. Every
 * implementation also implements {@link FirmwareUpgradeService}.
 */
public interface CameraDetailService {

	/**
	 * Asks the camera for its details and sets them on the given camera (firmware version, and
	 * where the camera reports them model, serial number and MAC address).
	 * @throws UnsupportedOperationException if the camera's manufacturer is not supported
	 */
	void addDetails(Camera camera, Credential credential) throws IOException;
}
