package com.elnoto.libraries.utils;

import java.util.HashMap;
import java.util.List;

import com.google.common.collect.ArrayListMultimap;

/**
 * Rates and averages over sampled counters.
 */
public class MathUtils {

	/**
	 * @return the change per second between two counter readings taken timeMillis apart, or null
	 *         if no time passed
	 */
	public static Double changePerSecond(long initial, long last, double timeMillis) {
		if (timeMillis <= 0) {
			return null;
		}
		return (last - initial) / (timeMillis / 1000.0);
	}

	public static Double changePerSecond(long initial, long last, long timeMillis) {
		return changePerSecond(initial, last, (double) timeMillis);
	}

	/**
	 * @return the mean of each key's values
	 */
	public static HashMap<String, Double> averageOfMultimap(ArrayListMultimap<String, Double> values) {
		HashMap<String, Double> averages = new HashMap<String, Double>();
		for (String key : values.keySet()) {
			List<Double> samples = values.get(key);
			double sum = 0;
			for (Double sample : samples) {
				sum += sample;
			}
			averages.put(key, sum / samples.size());
		}
		return averages;
	}
}
