/*
 * Static helpers for base64 and for reversible password scrambling. They convert UTF-8 text and
 * byte arrays to and from base64, and a file's bytes to base64. encryptPassword produces base64 of
 * a random 16-byte IV followed by AES/CBC cipher text under a fixed key, and decryptPassword
 * splits that layout apart again. The two must therefore keep the same key, cipher and layout.
 */
package com.elnoto.libraries.communicaton;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64 helpers, and the password scrambling used in files the agent reads (such as the StorStac
 * loginFile.txt).
 */
public class Communication {

	/**
	 * Key shared with the tools that write those files. It only keeps passwords out of plain
	 * sight; it is not a secret.
	 */
	private static final byte[] PASSWORD_KEY = "elnoto-rec-agent".getBytes(StandardCharsets.US_ASCII);
	private static final String PASSWORD_CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * @return the UTF-8 text encoded in base64, or null for null
	 */
	public static String encodeBase64(String text) {
		if (text == null) {
			return null;
		}
		return encodeBase64FromBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the bytes in base64, or null for null
	 */
	public static String encodeBase64FromBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return the text that the base64 string holds, read as UTF-8
	 * @throws IllegalArgumentException if the string is not base64
	 */
	public static String decodeBase64(String base64) {
		// The MIME decoder skips line breaks and other characters outside the base64 alphabet, so
		// wrapped input still decodes. Unlike the encoders, this method does not handle null.
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	/**
	 * @return the content of the file in base64
	 */
	public static String encodeFileToBase64Binary(String filePath) throws IOException {
		return encodeBase64FromBytes(Files.readAllBytes(Paths.get(filePath)));
	}

	/**
	 * Reverses {@link #encryptPassword}: base64 of a 16-byte IV followed by the AES cipher text.
	 *
	 * @throws GeneralSecurityException if the text is not a password scrambled with that key
	 */
	public static char[] decryptPassword(char[] encrypted) throws GeneralSecurityException {
		byte[] data;
		try {
			// Surrounding whitespace, such as a trailing newline read from a file, is trimmed
			// before strict base64 decoding.
			data = Base64.getDecoder().decode(new String(encrypted).trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Password is not base64", e);
		}
		// At least one cipher block must follow the IV, so a value of exactly 16 bytes is
		// rejected.
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Password is too short");
		}
		Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
		// The first 16 decoded bytes serve as the IV. The key is 16 ASCII bytes, which makes this
		// AES-128.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		// A wrong key or damaged data usually fails the padding check. That throws
		// BadPaddingException, a GeneralSecurityException.
		byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
		// The plaintext bytes are zeroed once they have been decoded to chars.
		Arrays.fill(plain, (byte) 0);
		// The decoder's backing array can be longer than its content, so only the chars up to
		// limit are copied.
		return Arrays.copyOf(chars.array(), chars.limit());
	}

	/**
	 * Scrambles a password for a file that {@link #decryptPassword} will read.
	 */
	public static char[] encryptPassword(char[] password) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV on each call means the same password gives different output every
		// time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(PASSWORD_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PASSWORD_KEY, "AES"), new IvParameterSpec(iv));
		ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		// The encoder's backing array may have spare room past limit, so only the encoded bytes
		// are encrypted.
		byte[] cipherText = cipher.doFinal(Arrays.copyOf(plain.array(), plain.limit()));
		byte[] out = new byte[IV_LENGTH + cipherText.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
		// Example: a 5-character ASCII password pads to one 16-byte block. Adding the 16-byte IV
		// makes 32 bytes, which is 44 base64 characters.
		return Base64.getEncoder().encodeToString(out).toCharArray();
	}
}
