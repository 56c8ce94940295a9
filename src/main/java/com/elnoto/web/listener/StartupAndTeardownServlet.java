/*
 * Prepares the runtime in a fixed order when the web application starts: make sure the work folder
 * exists, move every log4j file appender into it, run StartupInit, then start HTTPS if configured.
 * Shutdown only logs.
 */
package com.elnoto.web.listener;

import com.cysalio.startup.StartupInit;
import com.elnoto.config.ConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.security.SSLService;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base of the application's start-up listener, which web.xml runs before the other listeners.
 * It readies what they need: the work folder and the log files in it, then runs the application's
 * own {@link StartupInit} (whose config reads open the database; its producer creates the tables)
 * and starts the HTTPS connector when secure mode is on.
 */
public abstract class StartupAndTeardownServlet implements ServletContextListener {

	private static Logger log = Logger.getLogger(StartupAndTeardownServlet.class);

	@Inject
	private StartupInit startupInit;

	@Inject
	private ConfigService configService;

	@Inject
	private SSLService sslService;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		File workDir = new File(BasicConfig.getWorkDir());
		if (!workDir.isDirectory() && !workDir.mkdirs()) {
			log.error("Cannot create the work folder " + workDir);
		}
		moveLogFilesTo(workDir);
		// Logged after the move, so this line already lands in the files in the work folder.
		log.info("Starting up, work folder " + workDir);

		// Not caught here, so a failure in it stops the rest of start-up and reaches the
		// container.
		startupInit.initialize();

		try {
			// Runs after initialize; an HTTPS failure is logged and the application keeps running
			// without HTTPS.
			if (configService.isSecureSockets()) {
				sslService.start();
			}
		} catch (Exception e) {
			log.error("Could not start secure sockets", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		log.info("Shutting down");
	}

	/**
	 * Points the log4j file appenders (configured before the work folder was known) at files of
	 * the same name in the work folder.
	 */
	private void moveLogFilesTo(File workDir) {
		for (Object logger : Collections.list(LogManager.getCurrentLoggers())) {
			moveLogFilesTo(((Logger) logger).getAllAppenders(), workDir);
		}
		// getCurrentLoggers leaves out the root logger, so its appenders are handled separately.
		moveLogFilesTo(LogManager.getRootLogger().getAllAppenders(), workDir);
	}

	private void moveLogFilesTo(Enumeration<?> appenders, File workDir) {
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				FileAppender fileAppender = (FileAppender) appender;
				File file = new File(fileAppender.getFile()).getAbsoluteFile();
				// An appender that already writes into the work folder is left alone, so an
				// appender shared by several loggers is skipped after its first move. For example,
				// logs/agent.log with work folder /opt/w becomes /opt/w/agent.log.
				if (!workDir.getAbsoluteFile().equals(file.getParentFile())) {
					fileAppender.setFile(new File(workDir, file.getName()).getPath());
					// setFile only records the new path; activateOptions closes the old file and
					// opens the new one.
					fileAppender.activateOptions();
				}
			}
		}
	}
}
