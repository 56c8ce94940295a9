/*
 * Writes the same XML with gzip and with LZMA into temporary files, and checks that each ZipUtils
 * decompressor returns it unchanged.
 */
package com.elnoto.libraries.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class ZipUtilsTest {

	/**
	 * The non-ASCII letter checks that the decompressed bytes are decoded as UTF-8.
	 */
	private static final String XML = "<Sites><Site Name=\"Zürich\"/></Sites>";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gzipAndLzmaFilesDecompressToTheirText() throws Exception {
		File gz = tmp.newFile("SiteListCfg.xmb");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(XML.getBytes(StandardCharsets.UTF_8));
		}
		// gZipDecompress takes a path string, while lzmaDecompress takes the File itself.
		assertEquals(XML, ZipUtils.gZipDecompress(gz.getPath()));

		File lzma = tmp.newFile("sites.vdc");
		// A size of -1 means unknown, so the stream ends with an end marker.
		try (OutputStream out = new LZMAOutputStream(new FileOutputStream(lzma), new LZMA2Options(), -1)) {
			out.write(XML.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(XML, ZipUtils.lzmaDecompress(lzma));

		// A file that is not compressed gives "" rather than an exception.
		assertEquals("", ZipUtils.lzmaDecompress(tmp.newFile("plain.txt")));
	}
}
