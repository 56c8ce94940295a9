/*
 * Finds Tomcat objects by querying the platform MBean server, without needing a reference handed
 * in by Tomcat. getHost scans the registered Host MBeans and returns the object behind the first
 * one found.
 */
package com.elnoto.platform.tomcat;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.Host;

/**
 * Reaches the components of the Tomcat this application runs in, through the MBeans Tomcat
 * registers.
 */
public class TomcatUtils {

	private TomcatUtils() {
	}

	/**
	 * @return the running Tomcat's Host (the first one registered)
	 * @throws IllegalStateException when no Tomcat Host is registered, e.g. outside Tomcat
	 */
	public static Host getHost() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// The pattern matches type=Host in any JMX domain. The result is a Set, so "first"
			// means first in its iteration order.
			Set<ObjectName> hosts = server.queryNames(new ObjectName("*:type=Host,*"), null);
			for (ObjectName name : hosts) {
				// managedResource is the attribute holding the object behind Tomcat's MBean;
				// values that are not a Host are skipped.
				Object host = server.getAttribute(name, "managedResource");
				if (host instanceof Host) {
					return (Host) host;
				}
			}
		} catch (JMException e) {
			throw new IllegalStateException("Cannot read the Tomcat Host MBean", e);
		}
		// Reached when the query finds nothing or no match yields a Host.
		throw new IllegalStateException("No Tomcat Host is registered");
	}
}
