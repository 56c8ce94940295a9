/*
 * Tells whether the operating system is 64-bit.
 */
package com.elnoto.libraries.utils;

import org.apache.commons.lang3.SystemUtils;

/**
 * Facts about the operating system the agent runs on.
 */
public class PlatformUtils {

	/**
	 * @return true on a 64-bit operating system (a 32-bit JVM on 64-bit Windows included)
	 */
	public static boolean is64Bit() {
		// On Windows this variable exists only on 64-bit systems, so the answer reflects the OS
		// even when a 32-bit JVM would report x86.
		if (SystemUtils.IS_OS_WINDOWS) {
			return System.getenv("ProgramFiles(x86)") != null;
		}
		return System.getProperty("os.arch").contains("64");
	}
}
