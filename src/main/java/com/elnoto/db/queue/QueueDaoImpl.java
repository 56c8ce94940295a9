/*
 * CDI-managed ORMLite DAO for the queue table. addToQueue only inserts a row. addToFastPollQueue
 * adds the event to the device and adds the device to the most recent recording agent shell from
 * the config service. It then serializes that shell into a priority 1 FAST_CAMERA row that expires
 * 20 minutes later. A failed insert there is logged rather than thrown, so callers never see it.
 */
package com.elnoto.db.queue;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class QueueDaoImpl extends BaseDaoImpl<QueueDto, Long> implements QueueDao {
	private static Logger log = Logger.getLogger(QueueDaoImpl.class);

	/** Fast poll alerts expire after 20 minutes, the interval of the full collection. */
	private static final long FAST_POLL_EXPIRE_MS = TimeUnit.MINUTES.toMillis(20);

	@Inject
	private RAConfigService configService;

	public QueueDaoImpl() throws SQLException {
		super(QueueDto.class);
	}

	@Inject
	public QueueDaoImpl(ConnectionSource connectionSource) throws SQLException {
		// Uses the table config from QueueDto, so the table name comes from QueueDto.TABLE_NAME
		// and the columns from its annotations.
		super(connectionSource, QueueDto.getDatabaseTableConfig());
	}

	@Override
	public void addToQueue(QueueDto alert) throws SQLException {
		create(alert);
	}

	@Override
	public void addToFastPollQueue(IPDevice device, Events event) {
		// Changes the caller's device: the event joins the device's own event list before anything
		// is serialized.
		device.addAllEvents(Collections.singletonList(event));
		RecordingAgentV2 raShell = configService.getRecentRAShell();
		// The device is added to whatever shell object the config service returns, and that shell
		// is what gets serialized below.
		raShell.addComponents(Collections.singletonList(device));

		Date now = new Date();
		QueueDto alert = new QueueDto();
		alert.setJsonViaObject(raShell);
		alert.setPriority(1);
		alert.setQueueDate(now);
		// Example: an alert queued at 12:00:00.000 expires at 12:20:00.000, since 1,200,000 ms are
		// added to the same now.
		alert.setExpireDate(new Date(now.getTime() + FAST_POLL_EXPIRE_MS));
		alert.setType(QueueDto.AlertType.FAST_CAMERA);
		try {
			addToQueue(alert);
		} catch (SQLException e) {
			// Only the device address and the event are logged, so the failed alert itself is
			// dropped.
			log.error("Could not queue event " + event + " for device " + device.getIpAddr(), e);
		}
	}
}
