/*
 * Encrypts and decrypts byte arrays with AES-GCM under one 256-bit key. The key is loaded lazily
 * from the key file, or generated and written to it on first use, and is then cached for the life
 * of the service. Each encryption draws a new 12-byte IV and puts it first in the output, so the
 * stored value carries everything decryption needs except the key. Decryption splits the IV off
 * again, and GCM's 128-bit tag makes it reject data that was altered or encrypted under another
 * key. The deprecated OLD methods use the same key and the same decryption.
 */
package com.elnoto.libraries.security;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.enterprise.context.ApplicationScoped;

import org.apache.log4j.Logger;

/**
 * Encrypts the secrets kept in the config database (passwords, key store passwords) with an AES
 * key that is kept in a key file in the work directory, created on first use.
 * The stored form is the random IV followed by the AES/GCM cipher text.
 */
@ApplicationScoped
public class EncryptionService {
	private static Logger log = Logger.getLogger(EncryptionService.class);

	/** Algorithm of the SecureRandom used for keys, IVs and TLS contexts. */
	public static final String PRNG_ALGORITHM = "SHA1PRNG";

	private static final String KEY_FILE_NAME = "raconfig.key";
	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER = "AES/GCM/NoPadding";
	/**
	 * encrypt and decrypt must agree on this length, because decrypt finds the IV, and the start
	 * of the cipher text, by this offset.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * The tag adds 16 bytes, so a stored value is 12 + plaintext length + 16 bytes; for example,
	 * 20 plain bytes become 48.
	 */
	private static final int TAG_BITS = 128;

	/**
	 * The cached key; getKey sets it once, under the instance lock.
	 */
	private SecretKey key;

	/**
	 * Encrypts the given bytes.
	 * @return the IV followed by the cipher text
	 */
	public byte[] encrypt(byte[] plain) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV is drawn on every call and never reused, since GCM must not use one IV
		// twice with the same key.
		SecureRandom.getInstance(PRNG_ALGORITHM).nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plain);
		// Layout: IV bytes 0 to 11, then the cipher text with the tag at its end.
		return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
	}

	/**
	 * Encrypts the text as UTF-8.
	 * @return the IV followed by the cipher text
	 */
	public byte[] encrypt(String plain) throws GeneralSecurityException, IOException {
		return encrypt(plain.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decrypts bytes made by {@link #encrypt(byte[])}.
	 */
	public byte[] decrypt(byte[] stored) throws GeneralSecurityException, IOException {
		return decrypt(stored, getKey());
	}

	/**
	 * Decrypts a value of the legacy key/value storage (such as "VMS_PASS") with the given key.
	 * @return the plain text as UTF-8
	 */
	@Deprecated
	public String decryptOLD(byte[] stored, Key key) throws GeneralSecurityException {
		return new String(decrypt(stored, key), StandardCharsets.UTF_8);
	}

	/**
	 * The key the legacy key/value storage was encrypted with.
	 */
	@Deprecated
	public Key getRealKeyOLD() throws GeneralSecurityException, IOException {
		return getKey();
	}

	private byte[] decrypt(byte[] stored, Key key) throws GeneralSecurityException {
		// Null input, or input no longer than the IV, is rejected before a cipher is built.
		if (stored == null || stored.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Nothing to decrypt");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The IV is read from the first 12 bytes and the rest is cipher text plus tag; doFinal
		// throws AEADBadTagException when the tag does not match.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
		return cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
	}

	/**
	 * Reads the key file, or creates it with a new random key the first time.
	 */
	private synchronized SecretKey getKey() throws GeneralSecurityException, IOException {
		// The method is synchronized, so two threads cannot both find no key and create two
		// different key files.
		if (key == null) {
			// The file name is appended to the work directory string as is, with no separator
			// added.
			File keyFile = new File(BasicConfig.getWorkDir() + KEY_FILE_NAME);
			if (keyFile.exists()) {
				// The file's raw bytes are used as the key, so their length sets the AES key size;
				// a file of another length fails when a cipher is initialized with it.
				key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), KEY_ALGORITHM);
			} else {
				KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
				generator.init(256, SecureRandom.getInstance(PRNG_ALGORITHM));
				SecretKey newKey = generator.generateKey();
				// Creates the work directory if it is missing, so the write below has a parent
				// directory.
				keyFile.getParentFile().mkdirs();
				Files.write(keyFile.toPath(), newKey.getEncoded());
				// First removes read permission for everyone, then grants it back to the owner
				// only.
				keyFile.setReadable(false, false);
				keyFile.setReadable(true, true);
				log.info("Created encryption key file " + keyFile);
				// The key is cached only after the file is written, so a failed write leaves key
				// null and the next call tries again.
				key = newKey;
			}
		}
		return key;
	}
}
