/*
 * Fallback for cameras with no dedicated handler: the details lookup, firmware upgrade and
 * password change all throw UnsupportedOperationException at once, without contacting the device.
 * Callers must be ready for this unchecked exception whatever arguments they pass.
 */
package com.elnoto.firmwareUpgrade.manufacturer;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.driver.CameraDetailService;
import com.elnoto.driver.FirmwareUpgradeService;
import com.elnoto.libraries.security.Credential;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.IOException;

public class UnsupportedCameraService implements FirmwareUpgradeService, CameraDetailService {

	@Override
	public void addDetails(Camera camera, Credential credential) throws IOException {
		throw new UnsupportedOperationException("Unsupported Camera");
	}

	@Override
	public void upgradeFirmware(FirmwareUpgradeDto.CameraTarget camera, String file) throws IOException {
		throw new UnsupportedOperationException("Unsupported Camera");		
	}
	
	public boolean changePassword(Camera camera, Credential credential, String newPassword) throws IOException {
		throw new UnsupportedOperationException("Unsupported Camera");		
	}

}
