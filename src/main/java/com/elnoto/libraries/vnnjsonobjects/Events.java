/*
 * Holds one event as plain fields. Constructors fill it and stamp a time; the asFirmwareEvents
 * methods set type, keyWord, name, id, priority and time at once. The throwable form unwraps an
 * ExecutionException and maps the cause to a CFUMEvents outcome before storing the cause as the
 * description. Only the timestamp has a getter.
 */
package com.elnoto.libraries.vnnjsonobjects;

import com.elnoto.libraries.utils.DateUtils;

import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * An event reported to the collector: an agent problem, a Windows event log entry, a StorStac
 * alert or a firmware upgrade outcome. The priority is a word such as "info", "warn", "error" or
 * "critical".
 */
public class Events {
	/**
	 * Set as the type by both asFirmwareEvents forms, so firmware events can be told apart from
	 * the other kinds.
	 */
	private static final String FIRMWARE_TYPE = "Firmware Upgrade";

	private String eventName;
	private String eventID;
	private String priority;
	private String eventDesc;
	private String eventSrcName;
	private String keyWord;
	private String type;
	/**
	 * Stored as the text DateUtils.getDate produces, not as a Date.
	 */
	private String timeStamp;

	public Events() {
	}

	/** An event raised now. */
	public Events(String eventName, String eventID, String priority) {
		this(eventName, eventID, priority, null);
	}

	/** An event raised now, with a description. */
	public Events(String eventName, String eventID, String priority, String eventDesc) {
		// The time is taken when the object is built, not when it is sent.
		this(eventName, eventID, priority, eventDesc, new Date());
	}

	/** An event raised at the given time; a null time leaves the timestamp unset. */
	public Events(String eventName, String eventID, String priority, String eventDesc, Date time) {
		this.eventName = eventName;
		this.eventID = eventID;
		this.priority = priority;
		this.eventDesc = eventDesc;
		// These constructors leave type, keyWord and eventSrcName null.
		this.timeStamp = time == null ? null : DateUtils.getDate(time);
	}

	/**
	 * Fills this event as a firmware upgrade event for the given outcome, raised now.
	 * @return this event
	 */
	public Events asFirmwareEvents(CFUMEvents event, String eventId, String priority) {
		// Overwrites any values set earlier, eventName included, but leaves eventDesc and
		// eventSrcName as they were.
		this.type = FIRMWARE_TYPE;
		this.keyWord = event.name();
		this.eventName = event.getEventName();
		this.eventID = eventId;
		this.priority = priority;
		this.timeStamp = DateUtils.getDate();
		return this;
	}

	/**
	 * Fills this event as a firmware upgrade event for an exception thrown by the upgrade: a
	 * timeout becomes THREAD_TIMEOUT and a cancellation CANCELLED; any other keeps the exception
	 * as its description.
	 * @return this event
	 */
	public Events asFirmwareEvents(Throwable throwable, String eventId, String priority) {
		Throwable cause = throwable;
		// Tasks run through a Future have their exception wrapped in ExecutionException, so one
		// layer is removed to classify the real cause. An ExecutionException without a cause is
		// classified as itself.
		if (cause instanceof ExecutionException && cause.getCause() != null) {
			cause = cause.getCause();
		}
		if (cause instanceof TimeoutException) {
			asFirmwareEvents(CFUMEvents.THREAD_TIMEOUT, eventId, priority);
		} else if (cause instanceof CancellationException || cause instanceof InterruptedException) {
			asFirmwareEvents(CFUMEvents.CANCELLED, eventId, priority);
		} else {
			this.type = FIRMWARE_TYPE;
			// The simple class name, such as "IOException", becomes the keyWord, whereas mapped
			// outcomes use the constant's name.
			this.keyWord = cause.getClass().getSimpleName();
			this.eventName = "Firmware upgrade exception";
			this.eventID = eventId;
			this.priority = priority;
			this.timeStamp = DateUtils.getDate();
		}
		// Runs in all three branches, so timeouts and cancellations also carry the exception text.
		// An ExecutionException wrapping TimeoutException("5 min") ends with keyWord
		// THREAD_TIMEOUT, name "Firmware upgrade timed out" and description
		// "java.util.concurrent.TimeoutException: 5 min".
		this.eventDesc = String.valueOf(cause);
		return this;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}

	public void setEventSrcName(String eventSrcName) {
		this.eventSrcName = eventSrcName;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
