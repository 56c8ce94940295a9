/*
 * Removes itself from Tomcat's Host once the web application that created it is no longer
 * deployed. It records the creating thread's context class loader when it is built. On each
 * periodic Host event it checks whether any child context still uses that loader, and if none does
 * it unregisters itself.
 */
package com.elnoto.platform.tomcat.listener;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.log4j.Logger;

/**
 * Listener on the Tomcat Host for the web application that adds it (built during that
 * application's start-up). On the Host's periodic checks it looks whether the application is
 * still deployed; once it is undeployed (or reloaded) the listener removes itself, so the Host
 * keeps no reference to the old application's class loader.
 */
public class UndeployLifecycleListener implements LifecycleListener {

	private static Logger log = Logger.getLogger(UndeployLifecycleListener.class);

	/**
	 * Captured at construction, so the listener must be built on a thread whose context class
	 * loader is the web application's, such as during its start-up.
	 */
	private final ClassLoader webappClassLoader = Thread.currentThread().getContextClassLoader();

	@Override
	public void lifecycleEvent(LifecycleEvent event) {
		// Only periodic events from a Host are checked; start, stop and other events are ignored.
		if (!Lifecycle.PERIODIC_EVENT.equals(event.getType()) || !(event.getLifecycle() instanceof Host)) {
			return;
		}
		Host host = (Host) event.getLifecycle();
		if (!isDeployed(host)) {
			log.info("Web application is gone from host " + host.getName() + ", removing undeploy listener");
			host.removeLifecycleListener(this);
		}
	}

	/**
	 * @return whether one of the host's contexts still runs on the class loader this listener
	 *         was built in
	 */
	private boolean isDeployed(Host host) {
		// Matches by identity: a reloaded context gets a new class loader, so it no longer matches
		// and the listener leaves. Contexts without a loader are skipped.
		for (Container child : host.findChildren()) {
			if (child instanceof Context) {
				Context context = (Context) child;
				if (context.getLoader() != null && context.getLoader().getClassLoader() == webappClassLoader) {
					return true;
				}
			}
		}
		return false;
	}
}
