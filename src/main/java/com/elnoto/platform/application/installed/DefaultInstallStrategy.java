/*
 * Combines the file, service and registry checks for one Strategy. Each check runs only when its
 * array is non-empty, and the results are ANDed, so every listed kind must find at least one
 * match.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.file.FileInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;

import java.util.Map;

public class DefaultInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String,String> params) {
		boolean result = true;
		boolean defined = false;
		if (strategy.files().length > 0) {
			defined = true;
			result &= new FileInstallStrategy().isInstalled(strategy, params);
		}
		if (strategy.services().length > 0) {
			defined = true;
			result &= new ServiceInstallStrategy().isInstalled(strategy, params);
		}
		if (strategy.keys().length > 0) {
			defined = true;
			result &= new RegistryInstallStrategy().isInstalled(strategy, params);
		}
		// Requiring defined means a Strategy that lists no files, services or keys reports not
		// installed, even though result is still true.
		return defined && result;
	}

}
