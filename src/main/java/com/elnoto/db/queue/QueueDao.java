package com.elnoto.db.queue;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Alerts waiting to be sent to the server (table queue).
 */
public interface QueueDao extends Dao<QueueDto, Long> {

	/** Queues the alert. */
	void addToQueue(QueueDto alert) throws SQLException;

	/**
	 * Queues a FAST_CAMERA alert holding the device with the event added to it. A failed write
	 * is logged.
	 */
	void addToFastPollQueue(IPDevice device, Events event);
}
