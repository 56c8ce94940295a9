/*
 * Static health checks that report true or false instead of throwing. One checks that native Sigar
 * access can list file systems; the other checks that the working directory can be written, read
 * back and cleared. Exceptions are logged and reported as false.
 */
package com.cysalio.tools;

import com.elnoto.libraries.utils.FileSystemUtils;

import org.apache.log4j.Logger;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.Sigar;

public class SelfTest {
	private static Logger log = Logger.getLogger(SelfTest.class.getName());

	public static boolean testSigar() {
		Sigar sigar = null;
		try {
			sigar = new Sigar();
			final FileSystem [] filesystems = sigar.getFileSystemList();
			if (filesystems.length > 0) {
				return true;
			} else return false;
		} catch (final Exception e) {
			log.error("", e);
			return false;
		} finally {
			// The Sigar handle is closed on every path, including both returns.
			if (sigar != null) {
				sigar.close();
			}
		}
	}
	
	public static boolean testFileAccess() {
		try {
			final String filename = "test.txt";
			final String testFileContent = "testfile";
			FileSystemUtils.WriteTextFile(filename, testFileContent);
			final String fileContent = FileSystemUtils.ReadTextFile(filename);
			// A mismatch returns false before the delete, so test.txt is left in place.
			if (!fileContent.contains(testFileContent)) return false;
			FileSystemUtils.DeleteFile(filename);
			// After the delete, the file must read back as null or empty for the check to pass.
			final String emptyFile = FileSystemUtils.ReadTextFile(filename);
			if (emptyFile == null || emptyFile.length() <= 0) return true;
			else return false;
		} catch (final Exception e) {
			log.error("", e);
			return false;
		}
	}

}
