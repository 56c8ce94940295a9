/*
 * Maps one row of table raconfig. key is the primary key, value is a long text column and bytes is
 * a byte-array column; each public constructor fills one of the two plus the write time.
 */
package com.elnoto.db.config;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.Date;

/**
 * One key of the config database: a text value or a byte value, and when it was written.
 */
@DatabaseTable(tableName = ConfigDto.TABLE_NAME)
public class ConfigDto {

	public static final String TABLE_NAME = "raconfig";

	@DatabaseField(id = true, columnName = "key")
	private String key;

	@DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
	private String value;

	@DatabaseField(columnName = "bytes", dataType = DataType.BYTE_ARRAY)
	private byte[] bytes;

	@DatabaseField(columnName = "timestamp")
	private Date timestamp;

	/**
	 * ORMLite uses this to build the rows it reads, then sets the fields from the columns.
	 */
	ConfigDto() {
	}

	/** A text value written now. */
	public ConfigDto(String key, String value) {
		this.key = key;
		this.value = value;
		// Taken when the object is built, which is when ConfigDaoImpl makes the row to write, so
		// it records the write.
		this.timestamp = new Date();
	}

	/** A byte value written now. */
	public ConfigDto(String key, byte[] bytes) {
		this.key = key;
		this.bytes = bytes;
		this.timestamp = new Date();
	}

	public static DatabaseTableConfig<ConfigDto> getDatabaseTableConfig() {
		return new DatabaseTableConfig<>(ConfigDto.class, TABLE_NAME, null);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
