/*
 * Turns diskpart's fixed-width table into maps keyed by header words. It finds the dashed
 * separator line, takes the line above it as the header and records where each header word starts.
 * Each following line is then sliced at those offsets until a blank line.
 */
package com.elnoto.libraries.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsers for Windows command output.
 */
public class WindowsUtils {

	/**
	 * Reads the table that diskpart prints for "list disk" or "list volume":
	 * <pre>
	 *   Disk ###  Status         Size     Free     Dyn  Gpt
	 *   --------  -------------  -------  -------  ---  ---
	 *   Disk 0    Online          476 GB      0 B        *
	 * </pre>
	 * Each word of the header line starts a column that runs to the next word, so "Disk ###" gives
	 * the columns "Disk" and "###". Lines before the header and after the first blank line past
	 * the table are skipped.
	 * @return one map per table row, from column name to trimmed value ("" when blank)
	 */
	public static List<Map<String, String>> parseDiskpart(String[] lines) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		int dashes = -1;
		// Starting at 1 guarantees the header line at dashes - 1 exists, so a dash line at index 0
		// is never used. The line must start with "--" and hold only dashes and spaces.
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].trim().startsWith("--") && lines[i].trim().matches("[- ]+")) {
				dashes = i;
				break;
			}
		}
		if (dashes < 0) {
			return rows;
		}
		String header = lines[dashes - 1];
		List<String> names = new ArrayList<String>();
		List<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i < header.length(); i++) {
			// A word starts at a non-space whose left neighbour is a space or the start of the
			// line. Tabs count as part of a word.
			if (header.charAt(i) != ' ' && (i == 0 || header.charAt(i - 1) == ' ')) {
				int end = header.indexOf(' ', i);
				names.add(header.substring(i, end < 0 ? header.length() : end));
				starts.add(i);
			}
		}
		for (int i = dashes + 1; i < lines.length && !lines[i].trim().isEmpty(); i++) {
			String line = lines[i];
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int c = 0; c < names.size(); c++) {
				// Offsets are clamped to the line length, so a short row gives "" for columns past
				// its end instead of throwing; the last column takes the rest of the line. With
				// the header "  Disk ###  Status" (starts 2, 7, 12), the row "  Disk 0    Online"
				// gives "Disk", "0" and "Online".
				int from = Math.min(starts.get(c), line.length());
				int to = c + 1 < names.size() ? Math.min(starts.get(c + 1), line.length()) : line.length();
				// A repeated header word reuses its map key, so only the later column's value is
				// kept. LinkedHashMap keeps the header's column order.
				row.put(names.get(c), line.substring(from, to).trim());
			}
			rows.add(row);
		}
		return rows;
	}
}
