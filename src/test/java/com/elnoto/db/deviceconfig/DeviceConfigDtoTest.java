/*
 * Stores DeviceConfigDto rows in a temporary SQLite database through a plain ORMLite Dao and reads
 * them back. It checks that the ip and class columns work both as stored values and as query
 * arguments. The constructor takes a URL string and is expected to derive the address and an
 * optional port from it. It is expected to throw URISyntaxException for a bare address.
 */
package com.elnoto.db.deviceconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The address and class columns are stored through their persisters and can be queried with
 * InetAddress and Class values, as DeviceConfigDaoImpl does.
 */
public class DeviceConfigDtoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ConnectionSource connectionSource;
	private Dao<DeviceConfigDto, Long> dao;

	/** Stand-ins for two device classes. */
	public static class FirstDevice {
	}

	public static class SecondDevice {
	}

	@Before
	public void setUp() throws Exception {
		File db = new File(folder.getRoot(), "raconfig.db");
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + db.getAbsolutePath());
		TableUtils.createTableIfNotExists(connectionSource, DeviceConfigDto.getDatabaseTableConfig());
		dao = DaoManager.createDao(connectionSource, DeviceConfigDto.getDatabaseTableConfig());
	}

	@After
	public void tearDown() throws Exception {
		// DaoManager caches Daos, and clearing the cache stops the next test from reusing a Dao
		// bound to this closed connection source.
		DaoManager.clearCache();
		connectionSource.close();
	}

	/**
	 * Fills the fields an insert needs besides the address and type. The SNMP port and community
	 * are the same for every row.
	 */
	private DeviceConfigDto store(String url, Class<?> type) throws Exception {
		DeviceConfigDto dto = new DeviceConfigDto(url);
		dto.setType(type);
		dto.setSnmpPort(161);
		dto.setCommString("public");
		dao.create(dto);
		return dto;
	}

	@Test
	public void addressAndClassRoundTripAndSelectRows() throws Exception {
		// One row has an explicit port and one has none.
		store("http://127.0.0.7:8080", FirstDevice.class);
		store("http://127.0.0.8", SecondDevice.class);

		// Querying by a Class value works only if the argument is converted the same way as the
		// stored column.
		List<DeviceConfigDto> first = dao.queryForEq("class", FirstDevice.class);
		assertEquals(1, first.size());
		DeviceConfigDto read = first.get(0);
		assertEquals(InetAddress.getByName("127.0.0.7"), read.getIp());
		// Port 8080 comes from the URL. The second row, whose URL has no port, reads back null
		// rather than a default.
		assertEquals(Integer.valueOf(8080), read.getPort());
		assertEquals(FirstDevice.class, read.getType());

		// Both columns together select a single row, and the same address with the other class
		// finds none.
		DeviceConfigDto byAddress = dao.queryBuilder().where().eq("ip", InetAddress.getByName("127.0.0.8"))
				.and().eq("class", SecondDevice.class).queryForFirst();
		assertEquals(SecondDevice.class, byAddress.getType());
		assertNull(byAddress.getPort());
		assertTrue(dao.queryBuilder().where().eq("ip", InetAddress.getByName("127.0.0.8"))
				.and().eq("class", FirstDevice.class).query().isEmpty());
	}

	@Test
	public void bareAddressIsNotAUrl() throws Exception {
		// MobotixMigrationService retries such an address with "http://" in front
		try {
			new DeviceConfigDto("127.0.0.9");
			fail("expected URISyntaxException");
		} catch (URISyntaxException expected) {
		}
		// With a scheme in front, the same address parses and gives the host as an InetAddress.
		assertEquals(InetAddress.getByName("127.0.0.9"), new DeviceConfigDto("http://127.0.0.9").getIp());
	}
}
