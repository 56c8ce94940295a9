/*
 * Lists the subkeys of the native and WOW6432Node Uninstall keys under HKEY_LOCAL_MACHINE, then
 * reads either their DisplayName or all their values. Both public methods start from
 * getProgramKeys, which is empty off Windows. Any key whose read throws Win32Exception is skipped,
 * so one unreadable entry only drops that entry from the result.
 */
package com.elnoto.v2.libraries.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Reads the programs listed under the Windows "Uninstall" registry keys (64-bit and 32-bit).
 * Off Windows there is no registry and the maps are empty.
 */
public class RegistryUtils {

	private static Logger log = Logger.getLogger(RegistryUtils.class.getName());

	/**
	 * A program listed under both views has two different full paths, so it then appears twice in
	 * the results.
	 */
	private static final String[] UNINSTALL_KEYS = {
			"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
			"SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall" };

	/**
	 * @return for each installed program that has a DisplayName, its key path under
	 *         HKEY_LOCAL_MACHINE mapped to that name
	 */
	public static Map<String, String> getInstalledProgramNames() {
		Map<String, String> programs = new LinkedHashMap<>();
		for (String key : getProgramKeys()) {
			try {
				// Subkeys without a DisplayName value are left out, so the map never holds a null
				// name.
				if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, key, "DisplayName")) {
					Object name = Advapi32Util.registryGetValue(WinReg.HKEY_LOCAL_MACHINE, key, "DisplayName");
					if (name != null) {
						programs.put(key, name.toString());
					}
				}
			} catch (Win32Exception e) {
				log.debug("Could not read " + key, e);
			}
		}
		return programs;
	}

	/**
	 * @return for each installed program, its key path under HKEY_LOCAL_MACHINE mapped to all the
	 *         values of that key (value name to value)
	 */
	public static Map<String, Object> getAllRegistryDataForAllInstalledPrograms() {
		Map<String, Object> programs = new LinkedHashMap<>();
		for (String key : getProgramKeys()) {
			try {
				// The stored value is the name-to-value map that JNA returns for the key, kept as
				// Object.
				programs.put(key, Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key));
			} catch (Win32Exception e) {
				log.debug("Could not read " + key, e);
			}
		}
		return programs;
	}

	private static List<String> getProgramKeys() {
		List<String> keys = new ArrayList<>();
		// The check is made once here, so the public methods never call Advapi32Util off Windows.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return keys;
		}
		for (String uninstallKey : UNINSTALL_KEYS) {
			try {
				if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, uninstallKey)) {
					for (String program : Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, uninstallKey)) {
						keys.add(uninstallKey + "\\" + program);
					}
				}
			} catch (Win32Exception e) {
				log.debug("Could not list " + uninstallKey, e);
			}
		}
		return keys;
	}
}
