/*
 * Maps a row of table oid. DatabaseProducer builds rows from oid.csv through the public
 * constructor, and ORMLite uses the no-argument one when reading.
 */
package com.elnoto.db.oid;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

/**
 * An SNMP OID read from devices of a group: what it is called, whether its value is an attribute
 * (kept as text) or a performance value (a number, in perf_unit).
 */
@DatabaseTable(tableName = OidDto.TABLE_NAME)
public class OidDto {

	public static final String TABLE_NAME = "oid";

	/** Kind of value an OID gives. */
	public enum FieldType {
		ATTRIBUTE, PERFORMANCE
	}

	/**
	 * Generated on insert; seed rows have none until they are stored.
	 */
	@DatabaseField(generatedId = true)
	private Long id;

	/**
	 * Indexed for OidDaoImpl's lookup of all OIDs in a group.
	 */
	@DatabaseField(columnName = "oid_group", index = true)
	private String oid_group;

	@DatabaseField(columnName = "oid")
	private String oid;

	@DatabaseField(columnName = "object_descriptor")
	private String object_descriptor;

	/**
	 * Stored by FieldType constant name, which the seed file's attr_perf column must match.
	 */
	@DatabaseField(columnName = "attr_perf")
	private FieldType attr_perf;

	/**
	 * Null when the seed row leaves it blank.
	 */
	@DatabaseField(columnName = "perf_unit")
	private String perf_unit;

	OidDto() {
	}

	public OidDto(String oid_group, String oid, String object_descriptor, FieldType attr_perf, String perf_unit) {
		this.oid_group = oid_group;
		this.oid = oid;
		this.object_descriptor = object_descriptor;
		this.attr_perf = attr_perf;
		this.perf_unit = perf_unit;
	}

	public static DatabaseTableConfig<OidDto> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(OidDto.class, TABLE_NAME, null);
	}

	public String getOid() {
		return oid;
	}

	public String getObject_descriptor() {
		return object_descriptor;
	}

	public FieldType getAttr_perf() {
		return attr_perf;
	}

	public String getPerf_unit() {
		return perf_unit;
	}
}
