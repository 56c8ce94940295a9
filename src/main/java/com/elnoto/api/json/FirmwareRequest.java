/*
 * Field names must equal the part names, because the Controller sets each field from the part with
 * the same name; file is a saved copy in the work directory.
 */
package com.elnoto.api.json;

import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto.RATarget;

import java.io.File;

/**
 * Multipart request to upgrade camera firmware: part "file" the firmware file, part "job" the job
 * (JSON), part "target" the cameras to upgrade (JSON).
 */
public class FirmwareRequest {

	private File file;
	private FirmwareUpgradeDto job;
	private RATarget target;

	public File getFile() {
		return file;
	}

	/**
	 * A job without firmware counts as missing.
	 */
	public boolean hasJobDetails() {
		return job != null && job.getFirmware() != null;
	}

	public FirmwareUpgradeDto getJobDetails() {
		return job;
	}

	/**
	 * Likewise, a target without a target list counts as missing.
	 */
	public boolean hasTargetDetails() {
		return target != null && target.getTargets() != null;
	}

	public RATarget getTargetDetails() {
		return target;
	}
}
