package com.elnoto.driver;

import com.elnoto.db.firmware.FirmwareUpgradeDto;

import java.io.IOException;

/**
 * Starts a firmware upgrade on a camera, through its manufacturer's API.
 */
public interface FirmwareUpgradeService {

	/**
	 * Sends the firmware file to the camera and starts the upgrade. The caller then waits for the
	 * camera to come back and reads its new version.
	 * @param camera the target, with its address and credentials
	 * @param filePath the firmware file on this machine
	 * @throws UnsupportedOperationException if the camera's manufacturer is not supported
	 */
	void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String filePath) throws IOException;
}
