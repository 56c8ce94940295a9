package com.elnoto.v2.discovery.vms.nicevision.management;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.ValidationUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionManager;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionSqlFactory;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * The NiceVision management server side that answers the recorders' agents
 * (/racommand?COMMAND=NICEVISION_MAN): it reads the cameras of a recorder from the VISION_DB
 * database.
 */
@Windows
@Default
@VMS
@ApplicationScoped
public class NiceVisionNetManagement {
	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceVisionNetManagement.class.getName());

	public static final String PARAMETER_COMMAND = "NICEVISION_COMMAND";
	public static final String GET_CAMERA_DATA = "getCameraData";
	public static final String PARAMETER_HOST_IP = "HOST_IP";

	/** The SQL Server instance holding VISION_DB. */
	private static final String SQL_INSTANCE_NAME = "MSSQLSERVER";
	/** The database host when no VMS database address is configured. */
	private static final String LOCAL_DB_HOST = "127.0.0.1";

	@Inject private NiceVisionSqlFactory niceVisionSqlFactory;
	@Inject private RAConfigService configService;

	/**
	 * getCameraData: the cameras of the recorder at HOST_IP.
	 *
	 * @return the result rows as text (see VmsManagementServerUtils), or "" for an unknown command,
	 *         an invalid address, no database connection or no cameras
	 */
	public String runDBQueries(HttpServletRequest request) {
		log.info("In runDBQueries");
		try {
			String command = request.getParameter(PARAMETER_COMMAND);
			if (!GET_CAMERA_DATA.equals(command)) {
				return "";
			}
			String hostIp = request.getParameter(PARAMETER_HOST_IP);
			if (!ValidationUtils.validateIp(hostIp)) {
				log.error("Invalid recorder IP: " + hostIp);
				return "";
			}
			String dbHost = configService.getVmsDbIpAddress();
			if (!ValidationUtils.validateURI(dbHost)) {
				dbHost = LOCAL_DB_HOST;
			}
			NiceVisionManager manager = niceVisionSqlFactory.detectSqlConnection(SQL_INSTANCE_NAME, dbHost);
			if (manager == null) {
				log.info("No connection to the NiceVision database");
				return "";
			}
			return manager.getCamerasString(hostIp);
		} catch (Exception e) {
			log.error("Highest level catch", e);
		}
		return "";
	}
}
