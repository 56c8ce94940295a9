/*
 * Builds a JDBC connection from partial settings. Both public methods end in connect, which loads
 * the driver class, fills in server and port, splits an instance off the server text, assembles
 * the URL and then tries logins until one works. Explicit credentials get one attempt. Without
 * them, connect tries a bare connection, then each configured login that has a name, logging every
 * failure at debug level.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.config.RAConfigService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Opens connections to a VMS's SQL Server database. Values not given come from the agent's VMS
 * database settings (address, which may name an instance as "host\instance", and port), then
 * from the local server on port 1433. Without explicit credentials three logins are tried in
 * order: none (integrated), the VMS database login, then the VMS login.
 */
@ApplicationScoped
public class DatabaseConnectionService {

	private static Logger log = Logger.getLogger(DatabaseConnectionService.class.getName());

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PORT = "1433";
	/** Splits "host\instance"; the host ends at the last backslash. */
	private static final Pattern HOST_AND_INSTANCE = Pattern.compile("(.*)\\\\(.*)");

	/**
	 * Filled by CDI injection; it is read only for a missing server or port and for the fallback
	 * logins.
	 */
	@Inject
	private RAConfigService configService;

	/**
	 * @param driver the driver to connect with
	 * @param port the server port, or null for the configured one
	 * @param server the server address (possibly "host\instance"), or null for the configured one
	 * @param database the database, or null for defaultDatabase
	 * @param instance the SQL Server instance, or null for the one in the address, if any
	 * @param defaultDatabase the database used when none is given
	 * @throws IllegalStateException if no login succeeds
	 */
	public Connection getSQLServerConnection(JDBC_DRIVERS driver, String port, String server, String database, String instance,
			String defaultDatabase) {
		// The argument order differs: this method takes port before server, connect takes server
		// before port. No user is passed, so the fallback logins apply.
		return connect(driver, server, port, database != null ? database : defaultDatabase, instance, null, null);
	}

	/**
	 * Connects with SQL Server (jTDS).
	 *
	 * @param server the server address (possibly "host\instance"), or null for the configured one
	 * @param port the server port, or null for the configured one
	 * @param user the login, or null to try the usual logins
	 * @param password the password of that login
	 * @param database the database to open
	 * @throws IllegalStateException if no login succeeds
	 */
	public Connection getSQLServerConnection(String server, String port, String user, String password, String database) {
		return connect(JDBC_DRIVERS.MSSQL, server, port, database, null, user, password);
	}

	private Connection connect(JDBC_DRIVERS driver, String server, String port, String database, String instance, String user,
			String password) {
		try {
			// Loading the class makes the driver available to DriverManager; a missing driver
			// turns into an IllegalStateException before any settings are read.
			Class.forName(driver.getDriverClass());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("JDBC driver " + driver.getDriverClass() + " is not available", e);
		}
		if (isBlank(server)) {
			server = configService.getVmsDbIpAddress();
		}
		if (isBlank(server)) {
			server = DEFAULT_HOST;
		}
		if (isBlank(port)) {
			port = configService.getVmsDbPort();
		}
		if (isBlank(port)) {
			port = DEFAULT_PORT;
		}
		// Runs after the defaults, so a configured address such as "db01\VMS" is split too. The
		// server becomes "db01" and the instance "VMS" unless one was passed, and any backslash
		// left in the host part is dropped.
		Matcher matcher = HOST_AND_INSTANCE.matcher(server);
		if (matcher.matches()) {
			server = matcher.group(1).replace("\\", "");
			if (isBlank(instance)) {
				instance = matcher.group(2);
			}
		}
		// Example: server db01\VMS, port 1433 and database Video give the prefix followed by
		// db01:1433/Video;instance=VMS;integratedSecurity=false;SSL=request. A null database
		// leaves the part after the slash empty.
		String url = driver.getUrlPrefix() + server + ":" + port + "/" + (database == null ? "" : database)
				+ (isBlank(instance) ? "" : ";instance=" + instance) + ";integratedSecurity=false;SSL=request";
		log.info("Connecting to " + url);

		SQLException last = null;
		if (user != null) {
			try {
				return DriverManager.getConnection(url, user, password);
			} catch (SQLException e) {
				last = e;
			}
		} else {
			try {
				return DriverManager.getConnection(url);
			} catch (SQLException e) {
				log.debug("Login without credentials failed for " + url, e);
				last = e;
			}
			String[][] logins = {
					{ configService.getVmsDbLogin(), configService.getVmsDbUnencryptedPass() },
					{ configService.getVmsLogin(), configService.getVmsUnencryptedPass() } };
			for (String[] login : logins) {
				// A configured login without a name is skipped, so with neither login configured
				// only the bare attempt runs.
				if (login[0] == null) {
					continue;
				}
				try {
					return DriverManager.getConnection(url, login[0], login[1]);
				} catch (SQLException e) {
					log.debug("Login as " + login[0] + " failed for " + url, e);
					last = e;
				}
			}
		}
		// Reached only after at least one failed attempt, so last is never null here.
		throw new IllegalStateException("Could not log in to " + url, last);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
