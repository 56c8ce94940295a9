/*
 * Static helpers around java.io and java.nio file calls. Except getFileNamesFromDir, they log
 * failures and return a neutral value ("", an empty list, null or false) instead of throwing.
 * Drive-wide searches walk File.listRoots, and file metadata comes from a WMI query through
 * WmiUtils, which works only on Windows.
 */
package com.elnoto.libraries.utils;

import com.cysalio.utils.WmiUtils;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static helpers for reading, writing and finding files. Text is read and written as UTF-8.
 */
public class FileSystemUtils {
	private static Logger log = Logger.getLogger(FileSystemUtils.class.getName());

	public static boolean FileExists(String path) {
		// A null path gives false rather than an exception.
		return path != null && new File(path).exists();
	}

	/**
	 * @return the whole file as text, or "" if it cannot be read
	 */
	public static String ReadTextFile(String path) {
		try {
			// Any exception is caught and logged at debug level, including one from a null or
			// invalid path.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.debug("Could not read " + path + ": " + e);
			return "";
		}
	}

	/**
	 * @return the file's lines, last line first; empty if it cannot be read
	 */
	public static List<String> ReadReverseTextFile(String path) {
		List<String> lines = new ArrayList<String>();
		try {
			lines.addAll(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.debug("Could not read " + path + ": " + e);
		}
		// Reversing an empty list does nothing, so a missing file gives an empty list.
		Collections.reverse(lines);
		return lines;
	}

	/**
	 * @return the file's bytes, or null if it cannot be read
	 */
	public static byte[] readByteFile(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception e) {
			log.debug("Could not read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Writes text to the file, replacing what was there. Failures are logged.
	 */
	public static void WriteTextFile(String path, String text) {
		try {
			// With no options Files.write creates or truncates the file; a null text throws
			// NullPointerException, which is caught and logged.
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("Could not write " + path, e);
		}
	}

	/**
	 * Adds text to the end of the file, creating it if needed. Failures are logged.
	 */
	public static void appendStringToFile(String path, String text) {
		try {
			// CREATE with APPEND makes a missing file instead of failing and adds to the end of an
			// existing one.
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (Exception e) {
			log.error("Could not append to " + path, e);
		}
	}

	/**
	 * @return true if the file existed and was deleted
	 */
	public static boolean DeleteFile(String path) {
		// Returns false without an exception when the file is missing or cannot be deleted; a
		// folder is deleted only if it is empty.
		return new File(path).delete();
	}

	/**
	 * @return the size in bytes, 0 if the file does not exist
	 */
	public static long getFileSize(String path) {
		// File.length gives 0 for a missing file, so an empty file and a missing one look the
		// same.
		return new File(path).length();
	}

	/**
	 * @return the names of the files and folders in dir
	 * @throws IOException if dir cannot be listed
	 */
	public static List<String> getFileNamesFromDir(String dir) throws IOException {
		// File.list returns null rather than throwing when dir does not exist, is not a folder or
		// cannot be read.
		String[] names = new File(dir).list();
		if (names == null) {
			throw new IOException("Cannot list " + dir);
		}
		List<String> result = new ArrayList<String>();
		Collections.addAll(result, names);
		return result;
	}

	/**
	 * Looks on every drive root for root\prefix\[infix\]name, for each combination.
	 * @param infixes may be null for files that sit right under a prefix
	 * @return the files that exist, in search order; never null
	 */
	public static Set<File> findFileOnAllDrives(String[] prefixes, String[] infixes, String[] names) {
		// LinkedHashSet keeps the order of discovery and drops a file that is reached twice.
		Set<File> found = new LinkedHashSet<File>();
		// A single null entry lets the middle loop run once and build root\prefix\name with no
		// infix.
		String[] middles = infixes == null ? new String[] {null} : infixes;
		for (File root : File.listRoots()) {
			for (String prefix : prefixes) {
				for (String middle : middles) {
					File dir = middle == null ? new File(root, prefix) : new File(new File(root, prefix), middle);
					for (String name : names) {
						File file = new File(dir, name);
						if (file.exists()) {
							found.add(file);
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * Drops the last count parts of a path, e.g. ("C:\App\bin\x.exe", 2) gives "C:\App". Both
	 * separators are understood.
	 */
	public static String removeNumberOfFilepathEnd(String path, int count) {
		String result = path;
		for (int i = 0; i < count; i++) {
			// Takes the later of the two separators so that mixed paths work. "C:\App\bin\x.exe"
			// with count 2 gives "C:\App\bin" and then "C:\App". Count 0 returns the path
			// unchanged, and running out of separators gives "".
			int cut = Math.max(result.lastIndexOf('\\'), result.lastIndexOf('/'));
			if (cut < 0) {
				return "";
			}
			result = result.substring(0, cut);
		}
		return result;
	}

	/**
	 * @return the separator of this system's file paths
	 */
	public static String getFS() {
		return File.separator;
	}

	/**
	 * Reads a property of a file from WMI's CIM_DataFile (Windows only), e.g. "Version", or
	 * "Description" (which WMI gives as the file's lower-case path). Names ignore case.
	 * @return the value, or "" if there is none or this is not Windows
	 */
	public static String getFileProperty(String path, String property) {
		String query = "select " + property + " from CIM_DataFile where Name='"
				+ path.replace("\\", "\\\\").replace("'", "\\'") + "'";
		try {
			// Only the first result is used; the loop returns on it.
			for (WmiObject file : WmiUtils.getQueryResults(query)) {
				Object value = file.get(property);
				return value == null ? "" : value.toString();
			}
		} catch (WmiUtils.NotWindowsException e) {
			log.debug("File properties need Windows: " + path);
		}
		return "";
	}

	/**
	 * @return the file's version (as in its version resource), or null if there is none
	 */
	public static String getFileVersion(String path) {
		String version = getFileProperty(path, "Version");
		// An empty value, as from a missing file or a system other than Windows, becomes null.
		return version.isEmpty() ? null : version;
	}
}
