/*
 * Keeps one reading as plain fields behind getters and setters. The only logic is the timestamp,
 * which DateUtils.getDate() fills as the object is built and which has no setter, so a reading
 * whose value is set later still carries the earlier stamp.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.libraries.utils.DateUtils;

/**
 * One hardware sensor reading, e.g. a CPU temperature or a fan speed, stamped with the time the
 * measurement object was made.
 */
public class Measurement {

	private String identifier;
	private String type;
	/**
	 * Boxed indexes, so null means no index was set, which is not the same as index 0.
	 */
	private Integer typeIndex;
	private String pertainsTo;
	private String measurementName;
	private Integer measurementIndex;
	private String generalType;
	/**
	 * Boxed, so a reading with no value stays null rather than 0.
	 */
	private Double value;
	private String unitValue;
	/**
	 * Health has a setter and no getter, and is kept as text without being checked against any set
	 * of values.
	 */
	private String health;
	private String timestamp = DateUtils.getDate();

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getTypeIndex() {
		return typeIndex;
	}

	public void setTypeIndex(Integer typeIndex) {
		this.typeIndex = typeIndex;
	}

	public String getPertainsTo() {
		return pertainsTo;
	}

	public void setPertainsTo(String pertainsTo) {
		this.pertainsTo = pertainsTo;
	}

	public String getMeasurementName() {
		return measurementName;
	}

	public void setMeasurementName(String measurementName) {
		this.measurementName = measurementName;
	}

	public Integer getMeasurementIndex() {
		return measurementIndex;
	}

	public void setMeasurementIndex(Integer measurementIndex) {
		this.measurementIndex = measurementIndex;
	}

	public String getGeneralType() {
		return generalType;
	}

	public void setGeneralType(String generalType) {
		this.generalType = generalType;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public String getUnitValue() {
		return unitValue;
	}

	public void setUnitValue(String unitValue) {
		this.unitValue = unitValue;
	}

	public void setHealth(String health) {
		this.health = health;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
