/*
 * Collects the per-drive totals behind a histogram: each call to addToHistogram adds its y to the
 * running sum for its x key. The map can be read or swapped whole through the accessors. The name,
 * axis-name and retention-goal fields are only set and carry no logic.
 */
package com.elnoto.libraries.vnnjsonobjects;

import java.util.HashMap;

/**
 * A histogram of one storage drive, for example bytes of video per modification date. Each x
 * value (a date, or "older") maps to the summed y value.
 */
public class Histogram {
	private String name;
	private String driveLetter;
	private String xAxisName;
	private String yAxisName;
	private Long retentionDayGoal;
	private HashMap<String, Double> xyValues = new HashMap<String, Double>();

	public Histogram(String name, String driveLetter, String xAxisName, String yAxisName) {
		this.name = name;
		this.driveLetter = driveLetter;
		this.xAxisName = xAxisName;
		this.yAxisName = yAxisName;
	}

	/** Adds y to the value already held for x. */
	public void addToHistogram(String x, double y) {
		// The first value for a key is stored as given, and later values are added to it: "older"
		// given 2.0 and then 3.0 holds 5.0.
		xyValues.merge(x, y, Double::sum);
	}

	public HashMap<String, Double> getXyValues() {
		// Returns the live map, so changes made through it show up in later sums.
		return xyValues;
	}

	public void setXyValues(HashMap<String, Double> xyValues) {
		this.xyValues = xyValues;
	}

	public String getDriveLetter() {
		return driveLetter;
	}

	public void setRetentionDayGoal(Long retentionDayGoal) {
		this.retentionDayGoal = retentionDayGoal;
	}
}
