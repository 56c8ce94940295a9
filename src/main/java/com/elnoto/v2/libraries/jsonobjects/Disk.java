/*
 * Carries one file system's description and byte counts. Only the directory name can be read back;
 * every other value goes in through a setter and is never read inside the class.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * One file system as Sigar lists it, with its usage in bytes and, on Windows, the dirty bit, the
 * 8.3 name setting and the volume label.
 */
public class Disk {

	private String deviceName;
	private String directoryName;
	/**
	 * The numeric setters take primitives, so once a number is set it cannot go back to null; a
	 * null number means its setter was never called.
	 */
	private Long flags;
	private String options;
	private String sysTypeName;
	private Integer type;
	private String typeName;
	private Long freeBytes;
	private Long totalBytes;
	private Long totalBytesRead;
	private Long totalBytesWritten;
	/**
	 * These three values are kept as the text given, with nothing parsed; on any system they stay
	 * null unless a caller sets them.
	 */
	private String dirtyBit;
	private String eightDot3;
	private String humanName;

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setSysTypeName(String sysTypeName) {
		this.sysTypeName = sysTypeName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public void setFreeBytes(long freeBytes) {
		this.freeBytes = freeBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setTotalBytesRead(long totalBytesRead) {
		this.totalBytesRead = totalBytesRead;
	}

	public void setTotalBytesWritten(long totalBytesWritten) {
		this.totalBytesWritten = totalBytesWritten;
	}

	public void setDirtyBit(String dirtyBit) {
		this.dirtyBit = dirtyBit;
	}

	public void setEightDot3(String eightDot3) {
		this.eightDot3 = eightDot3;
	}

	public void setHumanName(String humanName) {
		this.humanName = humanName;
	}
}
