/*
 * Checks that EncryptionService output hides and restores the plaintext, and that the key it
 * creates in the work directory lets another instance decrypt. It also checks that the OLD decrypt
 * path reads the same stored bytes.
 */
package com.elnoto.libraries.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionServiceTest {
	@Rule
	public TemporaryFolder workDir = new TemporaryFolder();

	@Before
	public void setWorkDir() {
		System.setProperty("elnoto.workDir", workDir.getRoot().getAbsolutePath());
	}

	@After
	public void clearWorkDir() {
		System.clearProperty("elnoto.workDir");
	}

	@Test
	public void storedFormDiffersAndDecryptsBack() throws Exception {
		byte[] plain = "camera-password".getBytes(StandardCharsets.UTF_8);
		EncryptionService service = new EncryptionService();

		byte[] stored = service.encrypt(plain);

		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("camera-password"));
		// Encrypting the same input twice gives different bytes, so the output is not
		// deterministic.
		assertFalse(Arrays.equals(stored, service.encrypt(plain)));
		assertArrayEquals(plain, service.decrypt(stored));
		assertEquals("camera-password", service.decryptOLD(stored, service.getRealKeyOLD()));
	}

	@Test
	public void keyFileLetsANewInstanceDecrypt() throws Exception {
		byte[] stored = new EncryptionService().encrypt("secret".getBytes(StandardCharsets.UTF_8));

		// Exactly one file appears in the empty work directory after the first encrypt.
		assertTrue(workDir.getRoot().listFiles().length == 1);
		// A second instance decrypts the data, so the key comes from that file rather than from
		// the first instance's memory.
		assertEquals("secret", new String(new EncryptionService().decrypt(stored), StandardCharsets.UTF_8));
	}
}
