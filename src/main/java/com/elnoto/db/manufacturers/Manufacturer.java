/*
 * Maps a row of table manufacturers, keyed by MAC prefix. ManufacturerDaoImpl looks the rows up,
 * and DatabaseProducer seeds them from manufacturers.csv.
 */
package com.elnoto.db.manufacturers;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

/**
 * A maker of network devices, found by the first three bytes of a device's MAC address (its
 * IEEE OUI), with the kind of device it makes.
 */
@DatabaseTable(tableName = Manufacturer.TABLE_NAME)
public class Manufacturer {

	public static final String TABLE_NAME = "manufacturers";

	/** Kind of device a manufacturer's addresses belong to. */
	public enum DeviceType {
		/**
		 * Stored and seeded by constant name, so the type column of the seed file must match these
		 * names exactly.
		 */
		CAMERA, SWITCH, ACCESS_CONTROL
	}

	/** The OUI as six upper-case hex digits, such as "00408C". */
	@DatabaseField(id = true, columnName = "prefix")
	public String prefix;

	@DatabaseField(columnName = "name")
	public String name;

	@DatabaseField(columnName = "type")
	public DeviceType type;

	/**
	 * ORMLite uses this to build the rows it reads.
	 */
	Manufacturer() {
	}

	public Manufacturer(String prefix, String name, DeviceType type) {
		this.prefix = prefix;
		this.name = name;
		this.type = type;
	}

	public static DatabaseTableConfig<Manufacturer> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(Manufacturer.class, TABLE_NAME, null);
	}
}
