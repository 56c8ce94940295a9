/*
 * Opens the agent's SQLite database and prepares it before any DAO can use it. CDI calls
 * produceConnectionSource once for the application. That method makes sure the folder exists,
 * opens a pooled JDBC source on the file and runs initialize. initialize creates each missing
 * table, then fills the empty oid and manufacturers tables from CSV resources parsed by readSeed.
 * DAO implementations inject this one connection source, and closeConnectionSource closes it when
 * the application scope ends.
 */
package com.elnoto.db;

import com.elnoto.config.RAConfigService;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.db.firmware.FirmwareUpgradeDto;
import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDaoImpl;
import com.elnoto.db.oid.OidDaoImpl;
import com.elnoto.db.oid.OidDto;
import com.elnoto.db.queue.QueueDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;

/**
 * Produces the connection to the agent's own database: one SQLite file, named by
 * RAConfigService.getDatabaseName(), in its database folder (the work folder). Every table is
 * created when the connection is first made, and the oid and manufacturers tables are filled
 * from the seed files in this package when they are empty.
 */
@ApplicationScoped
public class DatabaseProducer {
	private static Logger log = Logger.getLogger(DatabaseProducer.class);

	/**
	 * Names without a leading slash, so getResourceAsStream looks for them next to this class,
	 * under com/elnoto/db.
	 */
	private static final String OID_SEED = "oid.csv";
	private static final String MANUFACTURER_SEED = "manufacturers.csv";

	@Produces
	@ApplicationScoped
	public ConnectionSource produceConnectionSource(RAConfigService configService) throws SQLException {
		File dir = new File(configService.getDatabasePath());
		// A folder that cannot be made is only logged; opening the file below goes ahead anyway.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			log.error("Could not create the database folder " + dir);
		}
		File file = new File(dir, configService.getDatabaseName() + ".db");
		log.info("Opening database " + file);
		ConnectionSource connectionSource = new JdbcPooledConnectionSource("jdbc:sqlite:" + file.getAbsolutePath());
		// Tables and seed rows are in place before the source is handed out, so every DAO built on
		// it finds its table. An SQLException here stops the producer.
		initialize(connectionSource);
		return connectionSource;
	}

	/**
	 * Called by CDI when the application scope ends; closeQuietly does not throw.
	 */
	public void closeConnectionSource(@Disposes ConnectionSource connectionSource) {
		connectionSource.closeQuietly();
	}

	/**
	 * Creates the tables that do not exist yet and seeds the empty oid and manufacturers tables.
	 */
	static void initialize(ConnectionSource connectionSource) throws SQLException {
		TableUtils.createTableIfNotExists(connectionSource, ConfigDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, DeviceConfigDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, SwitchConfigDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, FirmwareUpgradeDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, FirmwareUpgradeDto.CameraTarget.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, QueueDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, OidDto.getDatabaseTableConfig());
		TableUtils.createTableIfNotExists(connectionSource, Manufacturer.getDatabaseTableConfig());

		Dao<OidDto, Long> oidDao = new OidDaoImpl(connectionSource);
		// Seeding runs only on an empty table. Once any row exists, later edits to the seed file
		// are never applied.
		if (oidDao.countOf() == 0) {
			List<OidDto> oids = new ArrayList<>();
			for (CSVRecord row : readSeed(OID_SEED)) {
				String unit = row.get("perf_unit");
				oids.add(new OidDto(row.get("oid_group"), row.get("oid"), row.get("object_descriptor"),
						OidDto.FieldType.valueOf(row.get("attr_perf")), unit.isEmpty() ? null : unit));
			}
			// Rows are all built before one create call, so a bad seed row throws before anything
			// is inserted.
			oidDao.create(oids);
		}

		Dao<Manufacturer, String> manufacturerDao = new ManufacturerDaoImpl(connectionSource);
		if (manufacturerDao.countOf() == 0) {
			List<Manufacturer> manufacturers = new ArrayList<>();
			for (CSVRecord row : readSeed(MANUFACTURER_SEED)) {
				// prefix is the primary key, so two seed rows with the same prefix make the insert
				// fail.
				manufacturers.add(new Manufacturer(row.get("prefix"), row.get("name"), Manufacturer.DeviceType.valueOf(row.get("type"))));
			}
			manufacturerDao.create(manufacturers);
		}
	}

	/** @return the rows of a seed file of this package (CSV with a header, '#' comments) */
	private static List<CSVRecord> readSeed(String name) throws SQLException {
		try (InputStream in = DatabaseProducer.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new SQLException("Seed file missing: " + name);
			}
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			// The first line gives the column names that row.get uses, and lines starting with '#'
			// are skipped. getRecords reads every row now, before the try block closes the stream.
			return CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setCommentMarker('#').build().parse(reader).getRecords();
		} catch (IOException e) {
			throw new SQLException("Could not read seed file " + name, e);
		}
	}
}
