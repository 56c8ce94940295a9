/*
 * Holds one setting that the user can change: its display name, description, required flag and
 * config database key, plus two values side by side. The value stored in the database and the
 * value the user entered are kept apart, so a caller can tell whether anything changed before it
 * writes.
 */
package com.elnoto.libraries.config.raconfigitems;

import java.util.Objects;

/**
 * A setting the user can change, kept in the config database under its key. It holds the stored
 * value and the new value the user entered.
 */
public class RAConfigItem {

	private String configName;
	private String description;
	private boolean required;
	private String dbKey;
	private String value;
	private String newValue;

	public RAConfigItem(String configName, String description, boolean required, String dbKey) {
		this.configName = configName;
		this.description = description;
		this.required = required;
		this.dbKey = dbKey;
	}

	/** @return the name shown to the user */
	public String getConfigName() {
		return configName;
	}

	/** @return the config database key */
	public String getDbKey() {
		return dbKey;
	}

	/** @return the stored value, null when none is stored */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** @return the value entered by the user, null for none */
	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	/** @return whether the entered value differs from the stored one */
	public boolean hasNewValue() {
		// Objects.equals treats two nulls as equal, so an item with nothing stored and nothing
		// entered reports no new value, while "5" entered against a null stored value counts as
		// new.
		return !Objects.equals(newValue, value);
	}
}
