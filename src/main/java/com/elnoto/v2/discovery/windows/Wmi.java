/*
 * Converts between WMI datetime strings and java.util.Date, and uses that parsing to work out how
 * long the current process has been running from its Win32_Process creation date. A WMI string is
 * 14 date-time digits, a six-digit fraction, a sign and a three-digit minute offset. Both parse
 * methods cut the fraction to milliseconds and rewrite the minute offset as an hhmm zone so
 * SimpleDateFormat's Z pattern can read it.
 */
package com.elnoto.v2.discovery.windows;

import com.cysalio.utils.WmiUtils;
import com.sun.jna.platform.win32.Kernel32;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Wmi {
	private static Logger log = Logger.getLogger(Wmi.class.getName());
	
	public static Date convertFromWMITimestamp(String timeStamp) {
		Date date = null;
		try {
			Pattern p = Pattern.compile("(\\d{14}\\.\\d{3})\\d{3}([-+])(\\d{3})"); //Allows for 6 digit second fixed-point
			Matcher m = p.matcher(timeStamp);
			// When the string does not match, a ParseException is thrown into the local catch, so
			// the caller gets null after the error is logged.
			if (m.find() && m.groupCount() > 2) {
				// The sign stays in group 2 and only the minute count is reformatted; for example
				// fraction .123456 with zone -300 becomes .123-0500.
				String timeZoneOffset = convertMinuteOffsetToRFC822(m.group(3));
				timeStamp = m.group(1) + m.group(2) + timeZoneOffset;
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
				    date = dateFormat.parse(timeStamp);
			   } else {
				   throw new ParseException("Timestamp is not the expected format.", 0);
			   }		
		} catch (ParseException ex) {
			log.error("WMI event timestamp is not parseable", ex);
		}
		return date;
	}

	/**
	 * The digits 000 are literal text in the pattern, padding milliseconds to six fraction digits.
	 * The zone is appended as a sign plus a three-digit minute offset.
	 */
	public static String convertToWMITimestamp(Date date) {
		 DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS000");
		 // The offset comes from the formatter's default zone at that instant, so daylight saving
		 // is included; an offset of -18000000 ms gives -300 and +3600000 ms gives +060.
		 int offsetMinutes = dateFormat.getTimeZone().getOffset(date.getTime()) / 60000;
		 String format = dateFormat.format(date) + String.format("%c%03d", offsetMinutes < 0 ? '-' : '+', Math.abs(offsetMinutes));
		 return format;
	}
	private static String convertMinuteOffsetToRFC822(String timeZone) {
		String result = null;
		// Splits the minutes into whole hours and leftover minutes; 330 gives 5.5 hours, so hours
		// 5 and minutes 30, formatted as 0530.
		double offset = Double.parseDouble(timeZone) / 60; //60 minutes in an hour
		int hourOffset = (int) offset;
		int minuteOffset = (int) ((offset - hourOffset) * 60.0);
		result = String.format("%02d%02d", hourOffset, minuteOffset);
		return result;
	}

	/**
	 * RA Seconds Alive
	 * GOES TO WMI AND ASKS WHEN RECORDING AGENT STARTED
	 * @return Seconds Alive
	 */
	public static Long getRASecondsAlive() {
		Long raSecondsAlive = null;
		try {
			int myTomcatPid = Kernel32.INSTANCE.GetCurrentProcessId();
			// Looks up the creation time of this process by its own id; if several rows come back
			// the last one wins, and no rows leave the result null.
			Collection<WmiObject> wmiObjects = com.cysalio.utils.WmiUtils.getQueryResults("select creationDate from Win32_Process where processid=" + myTomcatPid);
			for (WmiObject obj : wmiObjects) {
				String creationDate = (String)obj.get("creationDate");
				Date creatDate = convertWindowsTimestamp(creationDate);
				Date date = new Date();
				// Both times are cut to whole seconds before subtracting. Any exception, including
				// a null date from an unparseable creation string, is logged and null is returned.
				raSecondsAlive = (date.getTime() / 1000) - (creatDate.getTime() / 1000);
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return raSecondsAlive;
	}

	/**
	 * Same parse as convertFromWMITimestamp: the fraction is cut to milliseconds, the minute
	 * offset becomes hhmm, and a non-matching string is logged and yields null.
	 */
	public static Date convertWindowsTimestamp(String timeStamp) {
		Date date = null;
		try {
			Pattern p = Pattern.compile("(\\d{14}\\.\\d{3})\\d{3}([-+])(\\d{3})"); //Allows for 6 digit second fixed-point
			Matcher m = p.matcher(timeStamp);
			if (m.find() && m.groupCount() > 2) {
				String timeZoneOffset = convertMinuteOffsetToRFC822(m.group(3));
				timeStamp = m.group(1) + m.group(2) + timeZoneOffset;
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
				    date = dateFormat.parse(timeStamp);
			   } else {
				   throw new ParseException("Timestamp is not the expected format.", 0);
			   }		
		} catch (ParseException ex) {
			log.error("WMI event timestamp is not parseable", ex);
		}
		return date;
	}
}
