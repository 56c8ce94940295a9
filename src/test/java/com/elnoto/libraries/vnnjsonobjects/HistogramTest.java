/*
 * Histogram adds every value given for the same x key into one total and keeps distinct keys
 * apart, so 100 and 50 under one date give 150, and two keys leave two entries.
 */
package com.elnoto.libraries.vnnjsonobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The retention histogram adds the size of every file of a date to that date's bucket.
 */
public class HistogramTest {

	@Test
	public void addToHistogramSumsPerX() {
		Histogram hist = new Histogram("Exacq Hist", "D:", "Date", "Bytes");
		hist.addToHistogram("2024-01-01", 100);
		hist.addToHistogram("2024-01-01", 50);
		hist.addToHistogram("older", 7);

		assertEquals(150.0, hist.getXyValues().get("2024-01-01"), 0.0);
		assertEquals(7.0, hist.getXyValues().get("older"), 0.0);
		assertEquals(2, hist.getXyValues().size());
	}
}
