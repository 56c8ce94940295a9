/*
 * Treats the target as installed exactly when BasicConfig reports a test system, ignoring the
 * strategy and parameters.
 */
package com.elnoto.platform.application.installed;

import com.elnoto.libraries.config.BasicConfig;

import java.util.Map;

public class TestSystemInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> params) {
		return BasicConfig.isTestSystem();
	}

}
