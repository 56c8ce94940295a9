/*
 * Implements the switch configuration DAO by passing each deprecated method to the matching
 * ORMLite base call. Lookup and delete by address share one raw SQL condition built by
 * matchesAddress, so both select the same rows.
 */
package com.elnoto.db.switchconfig;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class SwitchConfigDaoImpl extends BaseDaoImpl<SwitchConfigDto, String> implements SwitchConfigDao {

    /**
     * Builds the DAO without a connection source, so it cannot query until one is supplied.
     */
    public SwitchConfigDaoImpl() throws SQLException {
        super(SwitchConfigDto.class);
    }

    @Inject
    public SwitchConfigDaoImpl(final ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, SwitchConfigDto.getDatabaseTableConfig());
    }

    @Override
    @Deprecated
    public List<SwitchConfigDto> getAllSwitches() throws SQLException {
        return queryForAll();
    }

    @Override
    @Deprecated
    public SwitchConfigDto getSwitch(InetAddress ip)  throws SQLException {
        // For an address A the condition matches ip stored as A or ending in /A. If several rows
        // match, one is returned with no order set; if none match, null is returned.
        return queryBuilder().where().raw(matchesAddress(ip)).queryForFirst();
    }

    @Override
    @Deprecated
    public void insertOrUpdateSwitch(final SwitchConfigDto newSwitch) throws SQLException {
        createOrUpdate(newSwitch);
    }

    @Override
    @Deprecated
    public void insertSwitch(final SwitchConfigDto newSwitch) throws SQLException {
        create(newSwitch);
    }

    @Override
    @Deprecated
    public boolean updateSwitch(final SwitchConfigDto newSwitch) throws SQLException {
        // update returns the number of rows changed, so false means no stored row has this
        // object's id.
        return update(newSwitch) > 0;
    }

    @Override
    @Deprecated
    public void deleteSwitch(InetAddress ip) throws SQLException {
        DeleteBuilder<SwitchConfigDto, String> deleteBuilder = deleteBuilder();
        // Removes every row the address condition matches, which may be more than one.
        deleteBuilder.where().raw(matchesAddress(ip));
        delete(deleteBuilder.prepare());
    }

    /**
     * Shouldn't be used frequently
     *
     * @throws SQLException
     */
    @Override
    @Deprecated
    public void vacuumDatabase() throws SQLException {
        // VACUUM acts on the whole database, not only this table, and can take long on large data.
        executeRawNoArgs("VACUUM");
    }

    /** The stored address text, alone or after the '/' of the "host/address" form. */
    private static String matchesAddress(InetAddress ip) {
        return "(ip = '" + ip.getHostAddress() + "' OR ip LIKE '%/" + ip.getHostAddress() + "')";
    }
}
