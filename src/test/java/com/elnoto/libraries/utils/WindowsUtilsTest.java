/*
 * Parses captured diskpart list disk output and checks that it gives one map per disk row, keyed
 * by the header names.
 */
package com.elnoto.libraries.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WindowsUtilsTest {

	@Test
	public void diskpartListDiskGivesIndexAndDynColumns() {
		String[] lines = {
				"Microsoft DiskPart version 10.0.19041.964",
				"",
				"  Disk ###  Status         Size     Free     Dyn  Gpt",
				"  --------  -------------  -------  -------  ---  ---",
				"  Disk 0    Online          476 GB      0 B        *",
				"  Disk 10   Online         1863 GB  1024 KB   *",
				"",
				"Leaving DiskPart..."};
		List<Map<String, String>> rows = WindowsUtils.parseDiskpart(lines);
		// The banner, header, separator, blank and trailer lines yield no rows.
		assertEquals(2, rows.size());
		assertEquals("0", rows.get(0).get("###"));
		// An empty Dyn cell gives "", and "476 GB" keeps its inner space.
		assertEquals("", rows.get(0).get("Dyn"));
		assertEquals("476 GB", rows.get(0).get("Size"));
		// The ### value is just the disk number, even with two digits.
		assertEquals("10", rows.get(1).get("###"));
		assertEquals("*", rows.get(1).get("Dyn"));
	}
}
