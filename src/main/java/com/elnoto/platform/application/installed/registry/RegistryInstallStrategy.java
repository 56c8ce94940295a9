/*
 * On Windows, reports installed as soon as any listed RegistryKey matches. On other systems, and
 * for an empty keys array, it reports false, and a key whose lookup throws is logged and skipped.
 */
package com.elnoto.platform.application.installed.registry;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;

import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class RegistryInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String,String> params) {
		if (!SystemUtils.IS_OS_WINDOWS)
			return false;
		for (RegistryKey key : strategy.keys()) {
			try {
				// An empty value means only the key itself must exist; otherwise the named value
				// under that key must exist.
				if (key.value().isEmpty()) {
					// root is the raw predefined-key handle, such as one of RegistryKey's
					// constants, wrapped as an HKEY.
					if (Advapi32Util.registryKeyExists(new WinReg.HKEY(key.root()), key.key()))
						return true;
					continue;
				}
				if (Advapi32Util.registryValueExists(new WinReg.HKEY(key.root()), key.key(), key.value())) {
					return true;
				}
			} catch (Exception e) {
				log.warn("Could not process registry key"+key.key(), e);
			}
		}
		return false;
	}

}
