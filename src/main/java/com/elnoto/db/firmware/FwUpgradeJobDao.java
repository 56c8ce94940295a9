package com.elnoto.db.firmware;

import com.j256.ormlite.dao.Dao;

/**
 * Firmware upgrade jobs (the cameras of each job are in FwDeviceDao).
 */
public interface FwUpgradeJobDao extends Dao<FirmwareUpgradeDto, Long> {

	/** @return the job received first, null when there is none or it cannot be read */
	FirmwareUpgradeDto getFirstJobByDate();
}
