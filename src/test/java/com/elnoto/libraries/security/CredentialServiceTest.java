/*
 * Stores a camera credential through CredentialService into a SQLite file in a temporary folder.
 * It reads the credential back through a newly built request for the same address, and checks that
 * no stored row holds the password as plain bytes.
 */
package com.elnoto.libraries.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elnoto.db.config.ConfigDaoImpl;
import com.elnoto.db.config.ConfigDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialServiceTest {
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	private JdbcConnectionSource connectionSource;
	private ConfigDaoImpl dao;
	private CredentialService service;

	@Before
	public void setUp() throws Exception {
		// Set before EncryptionService is created, so its key file lands in the temporary folder;
		// tearDown clears it so later tests do not inherit it.
		System.setProperty("elnoto.workDir", workDir.getRoot().getAbsolutePath());
		connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + workDir.newFile("raconfig"));
		TableUtils.createTable(connectionSource, ConfigDto.getDatabaseTableConfig());
		dao = new ConfigDaoImpl(connectionSource);
		service = new CredentialService(dao, new EncryptionService());
	}

	@After
	public void tearDown() throws Exception {
		connectionSource.close();
		System.clearProperty("elnoto.workDir");
	}

	@Test
	public void credentialsAreStoredEncryptedPerDeviceAddress() throws Exception {
		DeviceCredentialDto camera = DeviceCredentialDto.forCamera(InetAddress.getByName("127.0.0.5"));
		camera.setUsername("admin");
		camera.setPassword("meinsm");
		service.setCredentials(camera);

		// A fresh DTO for the same address finds the entry, so lookup goes by address rather than
		// by the stored object.
		Credential credential = service.getCredentials(DeviceCredentialDto.forCamera(InetAddress.getByName("127.0.0.5")));
		assertEquals("admin", credential.getUsername());
		assertEquals("meinsm", String.valueOf(credential.getProtectedPassword().getPassword()));
		// An address with nothing stored gives null, not an empty credential.
		assertNull(service.getCredentials(DeviceCredentialDto.forCamera(InetAddress.getByName("127.0.0.6"))));

		for (ConfigDto row : dao.queryForAll()) {
			// ISO-8859-1 maps each byte to one character, so the ASCII password would show up as a
			// substring if any row held it unencrypted.
			assertFalse(new String(row.getBytes(), StandardCharsets.ISO_8859_1).contains("meinsm"));
		}
	}
}
