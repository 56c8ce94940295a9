/*
 * Implements the firmware target queries with ORMLite query builders over the status and jobId
 * columns. A job's overall status is not stored; it is derived on each call by counting its device
 * rows. Pending devices are read singly or as a list, and a device is finished by setting its
 * status and writing the row back.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@ApplicationScoped
@Default
public class FwDeviceDaoImpl extends BaseDaoImpl<FirmwareUpgradeDto.CameraTarget,Integer> implements FwDeviceDao {

    /**
     * Builds the DAO without a connection source, so it cannot query until one is supplied.
     */
    public FwDeviceDaoImpl() throws SQLException {
        super(FirmwareUpgradeDto.CameraTarget.class);
    }

    @Inject
    public FwDeviceDaoImpl(final ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, FirmwareUpgradeDto.CameraTarget.getDatabaseTableConfig());
    }

    @Override
    public FirmwareUpgradeDto.JobStatus getCalculatedJobStatus(Long jobId) throws SQLException {
        // Checks run in order and the first that holds wins: no rows gives NotExist, no row
        // outside Completed gives Completed, any InProgress row gives InProgress, else Pending.
        // Example: rows Completed and Pending give counts 2, 1 and 0, so Pending.
        if (queryBuilder().where().eq("jobId", jobId).countOf() == 0) {
           return FirmwareUpgradeDto.JobStatus.NotExist;
        } else if (queryBuilder().where().eq("jobId", jobId).and().ne("status", FirmwareUpgradeDto.JobStatus.Completed).countOf() == 0) {
            return FirmwareUpgradeDto.JobStatus.Completed;
        } else if (queryBuilder().where().eq("jobId", jobId).and().eq("status", FirmwareUpgradeDto.JobStatus.InProgress).countOf() > 0) {
            return FirmwareUpgradeDto.JobStatus.InProgress;
        } else {
            return FirmwareUpgradeDto.JobStatus.Pending;
        }
    }

    @Override
    public FirmwareUpgradeDto.JobStatus getCalculatedJobStatus(FirmwareUpgradeDto firmwareUpgradeDto) throws SQLException {
        return getCalculatedJobStatus(firmwareUpgradeDto.getId());
    }

    /**
     * Swallows SQLException and answers false, so a failed query looks the same as a job with no
     * pending devices.
     */
    public Boolean anyPendingDevices(final FirmwareUpgradeDto jobDto) {
        try {
            return queryBuilder()
                    .where()
                    .eq("status", FirmwareUpgradeDto.JobStatus.Pending).and()
                    .eq("jobId", jobDto.getId())
                    .countOf() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns null when the job has no pending device; no order is set, so which pending row comes
     * first is left to the database.
     */
    public FirmwareUpgradeDto.CameraTarget getFirstPendingDevice(final FirmwareUpgradeDto job) throws SQLException {

        return queryBuilder()
                .where()
                .eq("status", FirmwareUpgradeDto.JobStatus.Pending).and()
                .eq("jobId", job.getId())
                .queryForFirst();

    }

    /**
     * Returns null on a query error but an empty list when nothing is pending, so callers must
     * tell these apart.
     */
    public List<FirmwareUpgradeDto.CameraTarget> getAllPendingDevices(final Long manualUpgradeJobId) {
        try {
            return queryBuilder()
                    .where()
                    .eq("status", FirmwareUpgradeDto.JobStatus.Pending).and()
                    .eq("jobId", manualUpgradeJobId)
                    .query();
        } catch (SQLException e) {
            return null;
        }
    }

    public void updateStatusAsCompleted(final FirmwareUpgradeDto.CameraTarget device) throws SQLException {
        device.setStatus(FirmwareUpgradeDto.JobStatus.Completed);
        update(device);
    }

    /**
     * Spans all jobs, and on a query error returns an empty list rather than null.
     */
    public List<FirmwareUpgradeDto.CameraTarget> getAllInProgressDevices(){
        try {
            return queryBuilder()
                    .where()
                    .eq("status", FirmwareUpgradeDto.JobStatus.InProgress)
                    .query();
        } catch (SQLException e) {
            return new ArrayList<>();
        }
    }

}
