/*
 * Declares the data access operations for per-camera firmware upgrade targets on top of the
 * generic ORMLite Dao. Targets are rows keyed by an Integer id and grouped by a job id.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface FwDeviceDao extends Dao<FirmwareUpgradeDto.CameraTarget, Integer> {

    FirmwareUpgradeDto.JobStatus getCalculatedJobStatus(Long jobId) throws SQLException;
    FirmwareUpgradeDto.JobStatus getCalculatedJobStatus(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException;
    /**
     * Returns a Boolean and declares no SQLException, unlike the queries around it.
     */
    Boolean anyPendingDevices(FirmwareUpgradeDto jobDto);
    FirmwareUpgradeDto.CameraTarget getFirstPendingDevice(FirmwareUpgradeDto job) throws SQLException;
    List<FirmwareUpgradeDto.CameraTarget> getAllPendingDevices(Long jobId);
    void updateStatusAsCompleted(FirmwareUpgradeDto.CameraTarget device) throws SQLException;
    List<FirmwareUpgradeDto.CameraTarget> getAllInProgressDevices();
}
