/*
 * Feeds ParseTools a small table reply and some URL strings, then checks the parsed fields, the
 * undone escapes and the extracted addresses.
 */
package com.elnoto.libraries.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;

public class ParseToolsTest {

	@Test
	public void storStacReplyParsesIntoFieldsWithEscapesUndone() throws Exception {
		String reply = "realm display show=all\n"
				+ "Realm   State   Disks  SystemTime\n"
				+ "r1      Online  12     Mon,\\S01\\SJan\\S2024\\S10\\,20\\,30\\SGMT\n"
				+ "----\n";
		// removeJunkFromBeginning drops the echoed command line, so the first two lines read are
		// the header and the first row.
		Scanner scan = new Scanner(ParseTools.removeJunkFromBeginning(reply));
		// Values are matched to header names column by column.
		HashMap<String, String> hash = ParseTools.parseToHash(scan.nextLine(), scan.nextLine());
		assertEquals("r1", hash.get("Realm"));
		assertEquals("12", hash.get("Disks"));
		// FixIssues turns \S into a space and \, into a colon.
		String time = ParseTools.FixIssues(hash.get("SystemTime"));
		assertEquals("Mon, 01 Jan 2024 10:20:30 GMT", time);
		// parse throws if the repaired text does not fit the pattern, so this line is itself an
		// assertion.
		new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss z", Locale.ENGLISH).parse(time);
		assertNull(ParseTools.FixIssues(null));
	}

	@Test
	public void addressesComeOutOfUrlsAndNumbers() {
		assertEquals("10.1.2.3", ParseTools.grabIpAddress("rtsp://admin@10.1.2.3:554/live"));
		assertEquals(Integer.valueOf(554), ParseTools.grabPortAfterIPAddress("rtsp://admin@10.1.2.3:554/live"));
		assertNull(ParseTools.grabIpAddress("rtsp://camera.local/live"));
		// 0xC0A8010A is read high byte first: C0=192, A8=168, 01=1, 0A=10.
		assertEquals("192.168.1.10", ParseTools.convertIntIPToString(0xC0A8010A));
	}
}
