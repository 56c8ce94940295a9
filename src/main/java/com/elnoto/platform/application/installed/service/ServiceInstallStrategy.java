/*
 * Reports installed when ServiceUtils finds any listed service; a failed lookup is logged and the
 * next service is tried, and an empty array yields false.
 */
package com.elnoto.platform.application.installed.service;

import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.v2.libraries.utils.ServiceUtils;

import java.util.Map;

public class ServiceInstallStrategy extends InstallStrategy {

	/**
	 * Fetched once for each strategy instance, and the callers shown create a new instance for
	 * every check.
	 */
	private ServiceUtils serviceUtils = ServiceUtils.getInstance();
	
	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> params) {
		for (Service service : strategy.services()) {
			try {
				if (serviceUtils.isServiceInstalled(service.name()))
					return true;
			} catch (Exception e) {
				log.warn("Could not check service"+service.name(), e);
			}
		}
		return false;
	}

}
