/*
 * Runs ConfigDaoImpl against a fresh SQLite file in a temporary folder for each test, after
 * creating the table from ConfigDto's table config. Tests write, overwrite, read back and delete
 * keys, both as strings and as byte arrays. Reading an absent key is expected to throw
 * ValueNotInDBException rather than return null.
 */
package com.elnoto.db.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigDaoImplTest {

	/**
	 * The folder and its database are removed after each test, so no test sees another's keys.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConnectionSource connectionSource;
	private ConfigDao dao;

	@Before
	public void setUp() throws Exception {
		File db = new File(folder.getRoot(), "raconfig.db");
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + db.getAbsolutePath());
		// The dao needs the table to exist, so it is created here from the same table config the
		// DTO uses.
		TableUtils.createTableIfNotExists(connectionSource, ConfigDto.getDatabaseTableConfig());
		dao = new ConfigDaoImpl(connectionSource);
	}

	@After
	public void tearDown() throws Exception {
		// Releases the SQLite file before the temporary folder is deleted.
		connectionSource.close();
	}

	@Test
	public void valuesRoundTripAndLaterWritesReplaceEarlierOnes() throws Exception {
		// Writing -1 and then 60 to one key checks that the second write updates the row instead
		// of adding one that the lookup could return.
		dao.addOrUpdateKeyValue("CAMERA_FAST_POLL_INTERVAL_KEY", "-1");
		dao.addOrUpdateKeyValue("CAMERA_FAST_POLL_INTERVAL_KEY", "60");
		assertEquals("60", dao.getValueByKey("CAMERA_FAST_POLL_INTERVAL_KEY"));

		Pair<String, Date> valueAndTime = dao.getValueAndTimestampByKey("CAMERA_FAST_POLL_INTERVAL_KEY");
		assertEquals("60", valueAndTime.getLeft());
		// The timestamp is only checked to be set.
		assertNotNull(valueAndTime.getRight());

		// The values 0 and 0xff check that bytes at both ends of the range survive the round trip.
		byte[] secret = { 0, 1, (byte) 0xff, 42 };
		dao.addOrUpdateKeyValueAsBytes("VMS_PASS", secret);
		assertArrayEquals(secret, dao.getValueByKeyAsBytes("VMS_PASS"));
	}

	@Test
	public void absentAndDeletedKeysThrowValueNotInDB() throws Exception {
		assertNotInDb("CACHE_RA_FULL_SEND");

		dao.addOrUpdateKeyValue("CACHE_RA_FULL_SEND", "{}");
		dao.deleteKeyAndValue("CACHE_RA_FULL_SEND");
		assertNotInDb("CACHE_RA_FULL_SEND");
		// deleting an absent key is not an error
		dao.deleteKeyAndValue("CACHE_RA_FULL_SEND");
	}

	/**
	 * Passes only when the exception is thrown. Any returned value, null included, fails.
	 */
	private void assertNotInDb(String key) throws Exception {
		try {
			dao.getValueByKey(key);
			fail("expected ValueNotInDBException for " + key);
		} catch (ConfigDao.ValueNotInDBException expected) {
		}
	}
}
