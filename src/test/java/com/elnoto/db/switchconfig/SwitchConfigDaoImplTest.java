/*
 * Runs SwitchConfigDaoImpl against a fresh SQLite file in a temporary folder, after creating its
 * table. The single test inserts a switch and looks it up by address. It checks that an unknown
 * address gives null, then deletes the switch by address until the full list is empty.
 */
package com.elnoto.db.switchconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The switch address is stored so that the dao's lookups by address find it.
 */
public class SwitchConfigDaoImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConnectionSource connectionSource;
	private SwitchConfigDao dao;

	@Before
	public void setUp() throws Exception {
		File db = new File(folder.getRoot(), "raconfig.db");
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + db.getAbsolutePath());
		TableUtils.createTableIfNotExists(connectionSource, SwitchConfigDto.getDatabaseTableConfig());
		dao = new SwitchConfigDaoImpl(connectionSource);
	}

	@After
	public void tearDown() throws Exception {
		connectionSource.close();
	}

	@Test
	public void switchIsFoundAndDeletedByAddress() throws Exception {
		// Port 1161 is not the usual SNMP port, so reading it back shows the value was stored
		// rather than defaulted.
		dao.insertOrUpdateSwitch(new SwitchConfigDto(InetAddress.getByName("127.0.0.5"), 1161, "public"));

		SwitchConfigDto found = dao.getSwitch(InetAddress.getByName("127.0.0.5"));
		assertEquals(InetAddress.getByName("127.0.0.5"), found.getIp());
		assertEquals(Integer.valueOf(1161), found.getPort());
		// Unlike ConfigDao, an absent switch gives null rather than an exception.
		assertNull(dao.getSwitch(InetAddress.getByName("127.0.0.6")));

		dao.deleteSwitch(InetAddress.getByName("127.0.0.5"));
		// Deleting by address must remove the one row the insert made.
		assertEquals(0, dao.getAllSwitches().size());
	}
}
