package com.elnoto.v2.discovery.vms.genetec;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.servlet.http.HttpServletRequest;

/**
 * The Genetec side that answers other agents (/racommand?COMMAND=GENETEC): it runs the camera and
 * archive database queries for a server GUID on the Genetec Directory database of this host.
 */
@Windows
@Default
@VMS
@ApplicationScoped
public class GenetecInfo {
	private static CustomLoggerAwareLogger log = GenetecUtils.getGenetecLogger();

	/** Request parameter: the GUID of the server whose data is asked for. */
	public static final String PARAMETER_GUID = "GUID";
	/** Request parameter: which query to run, {@link #QUERY_CAMERAS} or {@link #QUERY_DB_NAME}. */
	public static final String PARAMETER_QUERY = "QUERY";
	public static final String QUERY_CAMERAS = "CAMERAS";
	public static final String QUERY_DB_NAME = "DBNAME";

	/** The Directory database of Genetec Security Center. */
	private static final String DIRECTORY_DB_NAME = "Directory";

	/**
	 * Runs the asked query for the GUID on the Directory database.
	 *
	 * @return the result rows as text (see VmsManagementServerUtils), or "" when the request is
	 *         incomplete or no database connection can be made
	 */
	public String runDBQueries(HttpServletRequest request) {
		log.info("In runDBQueries");
		try {
			String guid = request.getParameter(PARAMETER_GUID);
			String query = request.getParameter(PARAMETER_QUERY);
			if (guid == null || query == null) {
				return "";
			}
			// Left empty so that the factory fills in its default instance.
			Set<String> instanceNames = new HashSet<>();
			Set<String> databaseNames = new HashSet<>(Collections.singleton(DIRECTORY_DB_NAME));
			GenetecManager manager = GenetecSqlFactory.detectSqlConnection(instanceNames, databaseNames);
			if (manager == null) {
				log.info("No connection to the Genetec Directory database");
				return "";
			}
			if (query.equals(QUERY_CAMERAS)) {
				return manager.getCamerasString(guid);
			} else if (query.equals(QUERY_DB_NAME)) {
				return manager.getDbNameGrabString(guid);
			}
		} catch (Exception e) {
			log.error("Highest level catch", e);
		}
		return "";
	}
}
