/*
 * Runs a typeperf command and turns its CSV output into lists of values per counter, which
 * runAndGetAverage reduces to one number per counter. The first line containing a
 * quote-comma-quote sequence is taken as the header of counter names, and every later such line is
 * a sample row matched to it column by column. Off Windows nothing is run and the result is empty.
 */
package com.elnoto.v2.discovery.windows;

import com.google.common.collect.ArrayListMultimap;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class TypeperfReader {

	private static Logger log = Logger.getLogger(TypeperfReader.class.getName());

	/**
	 * Column 0 of both header and row is skipped, so keys are the counter paths and not the time
	 * column; a row and header of different lengths pair only their common columns.
	 */
	public static ArrayListMultimap<String, String> runAndParse(String[] command) {
		ArrayListMultimap<String, String> results = ArrayListMultimap.create();
		if (SystemUtils.IS_OS_WINDOWS) {
			String[] resultLines = Executor.execAndGetLines(command);			
			String valueNames = null;
			ArrayList<String> valuesList = new ArrayList<String>();

			// go through the lines, find the ones with all the commas and quotes in em
			for (String line : resultLines) {
				// Lines without a quote-comma-quote sequence are ignored.
				if (line.contains("\",\"")) {
					if (valueNames != null) {
						valuesList.add(line);
					} else {
						valueNames = line;
					}
				}
			}

			if (valueNames != null) {
				for (String values : valuesList) {
					// now parse the lines based on quotes for the values
					Pattern p = Pattern.compile("\"(.+?)\"");
					Matcher counterMatcher = p.matcher(valueNames);
					Matcher valueMatcher = p.matcher(values);
					List<String> counterMatches = new ArrayList<String>();
					List<String> valueMatches = new ArrayList<String>();
					while (counterMatcher.find()) {
						counterMatches.add(counterMatcher.group(1));
					}
					while (valueMatcher.find()) {
						valueMatches.add(valueMatcher.group(1));
					}

					for (int i = 1; i < counterMatches.size() && i < valueMatches.size(); i++) {
						results.put(counterMatches.get(i).trim(), valueMatches.get(i).trim());
					}
				}
			}
		}

		return results;
	}

	/**
	 * Values that do not parse as doubles, such as blank or error text, are dropped before each
	 * key's numbers are handed to MathUtils.averageOfMultimap.
	 */
	public static HashMap<String, Double> runAndGetAverage(String[] command) {
		ArrayListMultimap<String, String> toBeAveraged = runAndParse(command);
		ArrayListMultimap<String, Double> convertToDouble = ArrayListMultimap.create();
		for (String key : toBeAveraged.keySet()) {
			List<String> values = toBeAveraged.get(key);
			for (String value : values) {
				try {
					convertToDouble.put(key, Double.valueOf(value));
				} catch (NumberFormatException e) {
					// skip values that are not numbers
				}
			}
		}
		return MathUtils.averageOfMultimap(convertToDouble);
	}
	

}
