/*
 * An on/off config item whose entered value counts as on only when it reads "true" in any letter
 * case; null or any other text, such as "yes" or "1", counts as off.
 */
package com.elnoto.libraries.config.raconfigitems;

/**
 * An on/off setting, stored as "true" when on.
 */
public class RACheckboxConfigItem extends RAConfigItem {

	public RACheckboxConfigItem(String configName, String description, boolean required, String dbKey) {
		super(configName, description, required, dbKey);
	}

	/** @return whether the entered value turns the setting on */
	public boolean isNewValEnabled() {
		return Boolean.parseBoolean(getNewValue());
	}
}
