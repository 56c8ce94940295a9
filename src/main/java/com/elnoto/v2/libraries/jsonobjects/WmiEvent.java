/*
 * Holds one Windows event log record for JSON transfer: the record and event identifiers as
 * nullable Long, and every other value, the time stamp included, as the text it was read as. Plain
 * accessors pass values through unchanged. Only the event code is computed, and it is derived from
 * the event identifier, so the two always stay in step and the code has no setter.
 */
package com.elnoto.v2.libraries.jsonobjects;

/**
 * One Windows event log entry as WMI's Win32_NTLogEvent gives it.
 */
public class WmiEvent {

	private Long recordId;
	private Long eventId;
	private String type;
	private String priority;
	private String eventDesc;
	private String eventSrcName;
	private String eventName;
	private String timeStamp;
	private String logFile;

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	/**
	 * The event code, which is the low 16 bits of the event identifier (as WMI derives
	 * EventCode from EventIdentifier), or null when the identifier is unknown.
	 */
	public Long getEventCode() {
		// Masking keeps bits 0 to 15, so the result lies in 0 to 65535: 1073748860 (0x40001B7C)
		// gives 7036 (0x1B7C), and an identifier below 65536 comes back unchanged.
		return eventId == null ? null : eventId & 0xFFFFL;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}

	public String getEventSrcName() {
		return eventSrcName;
	}

	public void setEventSrcName(String eventSrcName) {
		this.eventSrcName = eventSrcName;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
}
