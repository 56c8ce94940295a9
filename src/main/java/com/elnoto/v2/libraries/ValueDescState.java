package com.elnoto.v2.libraries;

/**
 * One measured value of a component, such as a load, a count or a temperature: its name, the
 * group it belongs to, the value as text, its unit, an optional description and timestamp.
 */
public class ValueDescState {
	private String id;
	private String name;
	private String type;
	private String value;
	private String unit;
	private String description;
	private String timeStamp;

	public ValueDescState() {
	}

	public ValueDescState(String name, String type, String value, String unit) {
		this(null, name, type, value, unit, null, null);
	}

	public ValueDescState(String name, String type, String value, String unit, String timeStamp) {
		this(null, name, type, value, unit, null, timeStamp);
	}

	public ValueDescState(String id, String name, String type, String value, String unit, String description) {
		this(id, name, type, value, unit, description, null);
	}

	public ValueDescState(String id, String name, String type, String value, String unit, String description,
			String timeStamp) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.value = value;
		this.unit = unit;
		this.description = description;
		this.timeStamp = timeStamp;
	}
}
