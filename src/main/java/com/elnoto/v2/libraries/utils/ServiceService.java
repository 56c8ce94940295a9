/*
 * Caches the host's service list for one minute in front of ServiceUtils and answers name lookups
 * from it. Every path is synchronized, so one thread rereads the list while the others wait for
 * it.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.libraries.cache.ExpiringCacheItem;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;

/**
 * The services of this host, through the {@link ServiceUtils} of the running OS. The service
 * list is read at most once a minute; {@link #constructOrRefresh()} reads it again at once.
 */
@ApplicationScoped
public class ServiceService {

	private static final long CACHE_MS = 60 * 1000L;

	private ServiceUtils serviceUtils;
	/**
	 * Starts with no list. The first lookup reads one only if isExpired reports this placeholder
	 * as stale; otherwise findService sees null and returns null.
	 */
	private ExpiringCacheItem<List<WindowsServiceItem>> services = new ExpiringCacheItem<>(null, -1L);

	/**
	 * Reads the service list now.
	 */
	public synchronized void constructOrRefresh() {
		// The OS-specific helper is created once, on first use by either path, and then reused.
		if (serviceUtils == null) {
			serviceUtils = ServiceUtils.getInstance();
		}
		services = new ExpiringCacheItem<>(serviceUtils.getServices(), CACHE_MS);
	}

	/**
	 * @return the service of that name (ignoring case), or null if there is none
	 */
	public synchronized WindowsServiceItem getServiceByName(String serviceName) {
		if (services.isExpired()) {
			constructOrRefresh();
		}
		return ServiceUtils.findService(services.getItem(), serviceName);
	}

	public boolean isServiceInstalled(String serviceName) {
		return getServiceByName(serviceName) != null;
	}

	/**
	 * @return the path of the program the service runs
	 */
	public synchronized String getExecutablePathFromServiceName(String serviceName) {
		if (serviceUtils == null) {
			serviceUtils = ServiceUtils.getInstance();
		}
		return serviceUtils.getExecutablePathFromServiceName(serviceName);
	}
}
