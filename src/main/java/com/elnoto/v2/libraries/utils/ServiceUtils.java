/*
 * Defines the shared service lookup: subclasses supply the full list and the executable paths, and
 * findService matches names over that list for both this class and ServiceService.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * Lists the services of this operating system. {@link #getInstance()} gives the implementation
 * for the running OS: {@link WindowsServiceUtils} on Windows, {@link LinuxServiceUtils} elsewhere.
 */
public abstract class ServiceUtils {

	/**
	 * @return a new instance for the running operating system
	 */
	public static ServiceUtils getInstance() {
		// Any OS other than Windows gets the Linux implementation, and every call returns a new
		// object.
		if (SystemUtils.IS_OS_WINDOWS) {
			return new WindowsServiceUtils();
		}
		return new LinuxServiceUtils();
	}

	/**
	 * @return the path of the program the service runs
	 */
	public abstract String getExecutablePathFromServiceName(String serviceName);

	/**
	 * @return every service known to the system, running or not
	 */
	protected abstract List<WindowsServiceItem> getServices();

	/**
	 * @return true if a service of that name exists (names compared ignoring case)
	 */
	public boolean isServiceInstalled(String serviceName) {
		// Reads the whole list from the system on every call, whereas ServiceService keeps a
		// cached list.
		return findService(getServices(), serviceName) != null;
	}

	/**
	 * @return the service of that name in the list (ignoring case), or null
	 */
	static WindowsServiceItem findService(List<WindowsServiceItem> services, String serviceName) {
		if (services == null || serviceName == null) {
			return null;
		}
		// The first match in list order wins, so "CRON" finds cron; null entries never match.
		for (WindowsServiceItem service : services) {
			if (service != null && serviceName.equalsIgnoreCase(service.getServiceName())) {
				return service;
			}
		}
		return null;
	}
}
