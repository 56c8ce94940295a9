/*
 * Decompresses a gzip or LZMA-alone file fully into memory and decodes it as UTF-8. Any failure is
 * logged and gives "" instead of an exception. The two methods differ only in the decoder and in
 * taking a path or a File.
 */
package com.elnoto.libraries.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.tukaani.xz.LZMAInputStream;

/**
 * Reads compressed VMS configuration files as UTF-8 text.
 */
public class ZipUtils {
	private static Logger log = Logger.getLogger(ZipUtils.class.getName());

	/**
	 * @return the text of the gzip file at path, or "" if it cannot be read
	 */
	public static String gZipDecompress(String path) {
		// The whole text is held in one String, so the output size is bounded only by memory.
		// Closing the GZIPInputStream also closes the file stream.
		try (InputStream in = new GZIPInputStream(new FileInputStream(path))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("Could not decompress " + path, e);
			return "";
		}
	}

	/**
	 * @return the text of the .lzma (LZMA alone) file, or "" if it cannot be read
	 */
	public static String lzmaDecompress(File file) {
		// A missing, empty or corrupt file gives "", the same result as empty text. Buffering
		// spares the decoder many small file reads.
		try (InputStream in = new LZMAInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("Could not decompress " + file, e);
			return "";
		}
	}
}
