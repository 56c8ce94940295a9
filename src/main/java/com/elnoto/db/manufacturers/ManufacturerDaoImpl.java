/*
 * Finds which maker and kind of device a MAC address belongs to. toPrefix turns the address into
 * the table's primary key, getManufacturer reads that row, and the is checks compare its type.
 * Every failure, from a null or short address to a database error, ends as null or false, never an
 * exception.
 */
package com.elnoto.db.manufacturers;

import com.elnoto.libraries.types.MacAddress;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Locale;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class ManufacturerDaoImpl extends BaseDaoImpl<Manufacturer, String> implements ManufacturerDao {
	private static Logger log = Logger.getLogger(ManufacturerDaoImpl.class);

	public ManufacturerDaoImpl() throws SQLException {
		super(Manufacturer.class);
	}

	@Inject
	public ManufacturerDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Manufacturer.getDatabaseTableConfig());
	}

	/**
	 * @return the first six hex digits of the address, upper case ("00:40:8c:.." gives
	 *         "00408C"), null when it has fewer
	 */
	static String toPrefix(String mac) {
		if (mac == null) {
			return null;
		}
		// Drops every non-hex character, so "00-40-8c-12-34-56" and "0040.8c12.3456" both give
		// "00408C123456".
		String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
		// Only the first six digits form the key; "00:40" is too short and gives null.
		return hex.length() < 6 ? null : hex.substring(0, 6);
	}

	@Override
	public Manufacturer getManufacturer(MacAddress mac) {
		String prefix = (mac == null) ? null : toPrefix(mac.getMacAddr());
		if (prefix == null) {
			return null;
		}
		try {
			return queryForId(prefix);
		} catch (SQLException e) {
			log.error("Could not read the manufacturer of " + prefix, e);
			return null;
		}
	}

	private boolean isType(MacAddress mac, Manufacturer.DeviceType type) {
		Manufacturer manufacturer = getManufacturer(mac);
		// An unknown maker gives false for every type.
		return manufacturer != null && manufacturer.type == type;
	}

	@Override
	public boolean isSwitch(MacAddress mac) {
		return isType(mac, Manufacturer.DeviceType.SWITCH);
	}

	@Override
	public boolean isCamera(MacAddress mac) {
		return isType(mac, Manufacturer.DeviceType.CAMERA);
	}

	@Override
	public boolean isAccessControlDevice(MacAddress mac) {
		return isType(mac, Manufacturer.DeviceType.ACCESS_CONTROL);
	}
}
