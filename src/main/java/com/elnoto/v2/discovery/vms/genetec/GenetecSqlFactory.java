/*
 * Picks one GenetecManager for the process, trying a TCP connection first and shared memory
 * second, and caches the first that connects in a static field. Calls are synchronized, and after
 * five failed attempts the method stops trying and keeps returning null.
 */
package com.elnoto.v2.discovery.vms.genetec;

import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.Set;

public class GenetecSqlFactory {

	private static CustomLoggerAwareLogger log = GenetecUtils.getGenetecLogger();

	private static GenetecManager detectedConnection;
	private static int connectionAttempts;

	private static final String DEFAULT_INSTANCE_NAME = "SQLEXPRESS";

	public synchronized static GenetecManager detectSqlConnection(Set<String> instanceNames,
			Set<String> databaseNames) {
		log.info("Detected Conn was " + detectedConnection + " on attempt#" + connectionAttempts);
		// An empty instance set gets SQLEXPRESS added to the caller's own set, so both managers
		// try that default.
		if (instanceNames.isEmpty() || instanceNames.size() == 0) {
			instanceNames.add(DEFAULT_INSTANCE_NAME);
		}
		if (detectedConnection != null) {
			return detectedConnection;
		}
		else if (connectionAttempts >= 5) {
			return detectedConnection;
		}
		log.info("Attempting connection to Genetec");
		// Counted before connecting, so an attempt that throws still counts toward the limit of
		// five.
		connectionAttempts++;

		try {
			GenetecTcpSql tcpSql = new GenetecTcpSql();

			if (tcpSql.initConnection(instanceNames, databaseNames)) {
				log.info("TCP Genetec Connected");
				detectedConnection = tcpSql;
				return detectedConnection;
			}

			GenetecSharedMemSql sharedMem = new GenetecSharedMemSql();
			if (sharedMem.initConnection(instanceNames, databaseNames)) {
				log.info("Shared Mem Genetec Connected");
				detectedConnection = sharedMem;
				return detectedConnection;
			}
			log.info("No Genetec Connection Detected");
		} catch (Exception e) {
			log.error("Something went wrong in Genetec SQL detection", e);
		}
		return detectedConnection;
	}

}
