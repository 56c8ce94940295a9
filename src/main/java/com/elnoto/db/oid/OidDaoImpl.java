/*
 * Reads a group's OIDs from table oid, which DatabaseProducer seeds from oid.csv.
 */
package com.elnoto.db.oid;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class OidDaoImpl extends BaseDaoImpl<OidDto, Long> implements OidDao {
	private static Logger log = Logger.getLogger(OidDaoImpl.class);

	public OidDaoImpl() throws SQLException {
		super(OidDto.class);
	}

	@Inject
	public OidDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, OidDto.getDatabaseTableConfig());
	}

	@Override
	public List<OidDto> getOidList(String group) {
		// " core " looks up "core", while null, "" and "  " all look up "default".
		String name = (group == null || group.trim().isEmpty()) ? DEFAULT_GROUP : group.trim();
		try {
			// SelectArg binds the group as a query parameter instead of putting its text into the
			// SQL.
			return queryBuilder().where().eq("oid_group", new SelectArg(name)).query();
		} catch (SQLException e) {
			log.error("Could not read the OIDs of group " + name, e);
			// A read error is logged and looks the same as a group with no OIDs.
			return Collections.emptyList();
		}
	}
}
