/*
 * Runs the shared start-up sequence for the web app and hands platform work to a subclass.
 * initialize logs the library path, fills the config item map, then calls raInitStartup, so
 * subclass steps always run after the config map is populated. setStorstacProperties and
 * clearRaDeprecatedConfigValues are helpers that subclasses call from raInitStartup.
 */
package com.cysalio.startup;

import com.elnoto.config.RAUserConfigInfo;
import com.elnoto.config.RaConfigKeys;
import com.elnoto.db.config.ConfigDao;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public abstract class RaStartupInit implements StartupInit {
	protected static Logger log = Logger.getLogger(RaStartupInit.class
			.getName());

	@Inject
	private ConfigDao dao;
	@Inject
	private RAUserConfigInfo raUserConfigInfo;

	/**
	 * Sets three SSL-related JVM system properties and logs; it affects only code that reads them
	 * after this call.
	 */
	protected static void setStorstacProperties() {
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		System.setProperty("sse.enableSNIExtension", "false");
		System.setProperty("jsse.enableCBCProtection", "true");
		log.debug("--- StorstacInit");
	}

	public void initialize() {
		log.debug("RA Webapp init");

		String libPathProperty = System.getProperty("java.library.path");
		log.debug("Java Path: " + libPathProperty);

		// Must come before raInitStartup so that platform steps see the populated config map.
		raUserConfigInfo.populateRAConfigItemMap();

		raInitStartup();
	}

	protected abstract void raInitStartup();

	/**
	 * Deletes each deprecated key through the DAO. Any exception ends the whole loop silently, so
	 * keys after a failing one stay in place.
	 */
	protected void clearRaDeprecatedConfigValues() {
		// don't care about failures
		try {
			for (String key : RaConfigKeys.DEPRECATED_RA_CONFIG) {
				dao.deleteKeyAndValue(key);
			}
		} catch (Exception e) {
			// don't care.
		}
	}

}
