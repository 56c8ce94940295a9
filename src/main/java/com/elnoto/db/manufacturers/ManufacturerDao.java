package com.elnoto.db.manufacturers;

import com.elnoto.libraries.types.MacAddress;
import com.j256.ormlite.dao.Dao;

/**
 * Makers of network devices by MAC address prefix (table manufacturers).
 */
public interface ManufacturerDao extends Dao<Manufacturer, String> {

	/** @return the maker of the address, null when unknown or unreadable */
	Manufacturer getManufacturer(MacAddress mac);

	/** @return whether the address belongs to a maker of switches */
	boolean isSwitch(MacAddress mac);

	/** @return whether the address belongs to a maker of cameras */
	boolean isCamera(MacAddress mac);

	/** @return whether the address belongs to a maker of access-control devices */
	boolean isAccessControlDevice(MacAddress mac);
}
