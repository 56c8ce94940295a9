/*
 * Serves firmware jobs from table firmwareJobs through ORMLite's BaseDaoImpl and adds the lookup
 * of the oldest job.
 */
package com.elnoto.db.firmware;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class FwUpgradeJobDaoImpl extends BaseDaoImpl<FirmwareUpgradeDto, Long> implements FwUpgradeJobDao {
	private static Logger log = Logger.getLogger(FwUpgradeJobDaoImpl.class);

	public FwUpgradeJobDaoImpl() throws SQLException {
		super(FirmwareUpgradeDto.class);
	}

	@Inject
	public FwUpgradeJobDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, FirmwareUpgradeDto.getDatabaseTableConfig());
	}

	@Override
	public FirmwareUpgradeDto getFirstJobByDate() {
		try {
			// Oldest date first, with id breaking ties between jobs of the same date.
			// queryForFirst gives null on an empty table; a read error is logged and also gives
			// null.
			return queryBuilder().orderBy("date", true).orderBy("id", true).queryForFirst();
		} catch (SQLException e) {
			log.error("Could not read the first firmware job", e);
			return null;
		}
	}
}
