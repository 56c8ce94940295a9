/*
 * Declares the data access contract for switch configurations keyed by a String id. It adds lookup
 * and delete by IP address, upsert, insert, update and a whole-database vacuum, and deprecates
 * each added method in favour of the generic Dao calls.
 */
package com.elnoto.db.switchconfig;

import com.j256.ormlite.dao.Dao;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;

public interface SwitchConfigDao extends Dao<SwitchConfigDto, String> {

    /**
     * Returns every stored switch with no filter or order.
     */
    @Deprecated
    List<SwitchConfigDto> getAllSwitches() throws SQLException;

    @SuppressWarnings("JpaQueryApiInspection")

    @Deprecated
    SwitchConfigDto getSwitch(InetAddress ip) throws SQLException;

    /**
     * @deprecated Use createOrUpdate instead if possible
     */
    @Deprecated
    void insertOrUpdateSwitch(SwitchConfigDto newSwitch) throws SQLException;

    /**
     * @deprecated Use create instead if possible
     */
    @Deprecated
    void insertSwitch(SwitchConfigDto newSwitch) throws SQLException;

    /**
     * @deprecated Use update instead if possible
     */
    @Deprecated
    boolean updateSwitch(SwitchConfigDto newSwitch) throws SQLException;

    /**
     * @deprecated Use deleteById instead if possible
     */
    @Deprecated
    void deleteSwitch(InetAddress ip) throws SQLException;

    /**
     * @deprecated Shouldn't be used frequently
     */
    @Deprecated
    void vacuumDatabase() throws SQLException;

}
