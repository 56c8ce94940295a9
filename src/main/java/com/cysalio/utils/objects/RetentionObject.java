/*
 * Holds one file's retention data: creation and modification times as Date values made from epoch
 * seconds, plus size, name and directory path. Subclasses attach a logger first, then fill the
 * fields through the string or Long setters. Getters format the dates and normalise the path.
 */
package com.cysalio.utils.objects;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Base retention object
 *
 */
public abstract class RetentionObject {
	private Logger log;
	private Date creationTime;
	private Date modTime;
	private String fileName;
	private long fileSize;
	private String filePath;
	/**
	 * Static and shared by every instance. It formats dates as month/day/year.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	
	public void setLog(Logger log) {
		this.log = log;
	}
	public Date getCreationTime() {
		return creationTime;
	}
	
	/**
	 * If the creation time was never set, the formatter is handed null and throws.
	 */
	public String getCreationTimeFormatted() {
		return dateFormat.format(creationTime);
	}
	
	/**
	 * The input is epoch seconds, multiplied by 1000 for Date's milliseconds: "86400" becomes
	 * 86,400,000 ms, one day after the epoch. A non-numeric string leaves the old value (null if
	 * unset) and logs through log, so setLog must come first.
	 */
	public void setCreationTime(String creationTime) {
		try {
			this.creationTime = new Date(1000*Long.parseLong(creationTime));
		} catch (NumberFormatException e) {
			log.debug("Num Format Exception on " + creationTime);
		}
	}
	/**
	 * Uses the same seconds-to-milliseconds conversion; a null Long throws on unboxing.
	 */
	public void setCreationTime(Long creationTime) {
		this.creationTime = new Date(1000*creationTime);
	}

	public Date getModTime() {
		return modTime;
	}
	
	public String getModTimeAsString() {
		return dateFormat.format(modTime);
	}
	
	public void setModTime(String modTime) {
		try {
			this.modTime = new Date(1000*Long.parseLong(modTime));
		} catch (NumberFormatException e) {
			log.debug("Num Format Exception on " + modTime);
		}
	}
	public void setModTime(Long modTime) {
		try {
			this.modTime = new Date(1000*modTime);
		} catch (NumberFormatException e) {
			log.debug("Num Format Exception on " + modTime);
		}
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getFileSize() {
		return fileSize;
	}
	public double getFileSizeDbl() {
		return Long.valueOf(fileSize).doubleValue();
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * Unlike the string time setters, a non-numeric value here throws NumberFormatException to the
	 * caller.
	 */
	public void setFileSize(String fileSize) {
		this.fileSize = Long.parseLong(fileSize);
	}
	public String getFilePath() {
		// A trailing backslash is added on the first read and stored back, so later reads return
		// the same string. Null stays null.
		if (filePath != null && !filePath.endsWith("\\")) {
			filePath = filePath + "\\"; // to have a common standard
		}
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
}
