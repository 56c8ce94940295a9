package com.elnoto.db.oid;

import com.j256.ormlite.dao.Dao;

import java.util.List;

/**
 * SNMP OIDs to read from switches and IoT devices, by group (table oid).
 */
public interface OidDao extends Dao<OidDto, Long> {

	/** Group used for a device that names none. */
	String DEFAULT_GROUP = "default";

	/**
	 * @param group the device's OID group; null or blank means {@link #DEFAULT_GROUP}
	 * @return the OIDs of the group, empty when there are none or they cannot be read
	 */
	List<OidDto> getOidList(String group);
}
