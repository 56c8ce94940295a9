/*
 * ORMLite entity for one queue row. Each row holds the JSON text of a recording agent document
 * plus its priority, queue and expiry dates, and alert type. Rows are filled only through setters,
 * with setJsonViaObject doing the serialization, and the document is read back only as raw JSON
 * text through getJson.
 */
package com.elnoto.db.queue;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.Date;

/**
 * An alert waiting to be sent to the server: a recording agent document in the wire format,
 * with its priority, when it was queued and when it expires.
 */
@DatabaseTable(tableName = QueueDto.TABLE_NAME)
public class QueueDto {

	public static final String TABLE_NAME = "queue";

	/** What raised the alert. */
	public enum AlertType {
		FAST_CAMERA, FAST_TRAP
	}

	/**
	 * Assigned by the database on insert, and null until the row is created.
	 */
	@DatabaseField(generatedId = true)
	private Long id;

	/**
	 * LONG_STRING lets a large agent document exceed the default width of a plain string column.
	 */
	@DatabaseField(columnName = "json", dataType = DataType.LONG_STRING)
	private String json;

	@DatabaseField(columnName = "priority")
	private int priority;

	@DatabaseField(columnName = "queueDate")
	private Date queueDate;

	@DatabaseField(columnName = "expireDate")
	private Date expireDate;

	/**
	 * ORMLite stores the enum by its constant name, so renaming a constant leaves existing rows
	 * unreadable as that value.
	 */
	@DatabaseField(columnName = "type")
	private AlertType type;

	public static DatabaseTableConfig<QueueDto> getDatabaseTableConfig() {
		// The null field config list makes ORMLite read the @DatabaseField annotations on this
		// class.
		return new DatabaseTableConfig<>(QueueDto.class, TABLE_NAME, null);
	}

	/** Stores the document in the wire (vnnformat) JSON. */
	public void setJsonViaObject(RecordingAgentV2 raV2) {
		// Uses the wire-format Gson from GsonUtils, so the stored text is in the same format the
		// server reads.
		this.json = GsonUtils.getVnnformatGson().toJson(raV2);
	}

	public String getJson() {
		return json;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setQueueDate(Date queueDate) {
		this.queueDate = queueDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public void setType(AlertType type) {
		this.type = type;
	}
}
