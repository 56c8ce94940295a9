/*
 * An integer config item with an inclusive range, a default value and an optional checkbox item it
 * belongs to. validateNewValue checks the entered text against the range. Until setMinVal or
 * setMaxVal is called, the range covers every int.
 */
package com.elnoto.libraries.config.raconfigitems;

/**
 * A whole-number setting within [minVal, maxVal], optionally tied to the checkbox that enables it.
 */
public class RAIntConfigItem extends RAConfigItem {

	private String defaultValue;
	private int minVal = Integer.MIN_VALUE;
	private int maxVal = Integer.MAX_VALUE;
	private RACheckboxConfigItem checkboxParent;

	public RAIntConfigItem(String configName, String description, boolean required, String defaultValue, String dbKey) {
		super(configName, description, required, dbKey);
		this.defaultValue = defaultValue;
	}

	public int getMinVal() {
		return minVal;
	}

	public void setMinVal(int minVal) {
		this.minVal = minVal;
	}

	public int getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(int maxVal) {
		this.maxVal = maxVal;
	}

	public void setCheckboxParent(RACheckboxConfigItem checkboxParent) {
		this.checkboxParent = checkboxParent;
	}

	/**
	 * @return true when no value was entered, or the entered value is a whole number within
	 *         [minVal, maxVal]
	 */
	public boolean validateNewValue() {
		if (getNewValue() == null) {
			return true;
		}
		try {
			// Surrounding whitespace is trimmed first, so " 42 " passes; a decimal point, an empty
			// string or a number outside int range throws and fails.
			int val = Integer.parseInt(getNewValue().trim());
			// Both bounds are inclusive: with minVal 1 and maxVal 10, "10" passes and "11" fails.
			return val >= minVal && val <= maxVal;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
