/*
 * On Windows, checks whether the program given by the "name" parameter appears among the installed
 * program names from RegistryUtils, comparing without regard to case; other systems always report
 * false.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.v2.libraries.utils.RegistryUtils;

import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

public class InstalledProgramsInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
		if (!SystemUtils.IS_OS_WINDOWS)
			return false;
		try {
			// The resulting exception is caught below, so a missing name is only logged and yields
			// false.
			if (!parameters.containsKey("name")) {
				throw new InvalidParameterException("Program name required");
			}
			Map<String, String> installedProgramNames = RegistryUtils.getInstalledProgramNames();
			for (Map.Entry<String, String> entry : installedProgramNames.entrySet()) {
				String progName = entry.getValue();
				if (progName == null)
					continue;
				// Only the registry name is trimmed; the parameter is lowercased but not trimmed,
				// so " Foo" never matches "foo".
				progName = progName.trim().toLowerCase();
				if (progName.equals(parameters.get("name").toLowerCase()))
					return true;
			}
		} catch (Exception e) {
			// Any lookup failure lands here, and the method falls through to return false.
			log.warn("Could not check if program '"+parameters.get("name")+"' is installed", e);
		}
		return false;
	}

}
