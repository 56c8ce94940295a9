/*
 * Finds the restart script and its log through BasicConfig.getAgentBin on each call, launches the
 * script without waiting for it, and lets callers read the log it builds up afterwards.
 */
package com.elnoto.viakoolibraries.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Restarts the agent through the restart script installed beside the agent's helper binaries
 * ({@code restartRA.sh}, or {@code restartRA.bat} on Windows, in {@link BasicConfig#getAgentBin()}).
 * The script runs detached, so it outlives the web application it restarts, and its output goes
 * to {@code restartRA.log} in the same folder.
 */
@ApplicationScoped
public class RestartService {

	private static Logger log = Logger.getLogger(RestartService.class.getName());

	private static final String SCRIPT_NAME = "restartRA";
	private static final String LOG_NAME = "restartRA.log";

	/**
	 * Starts the restart script and returns at once.
	 */
	public void restartRANow() {
		File script = getScript();
		// A missing script is only logged: the caller gets no exception and nothing restarts.
		if (!script.isFile()) {
			log.error("Cannot restart the agent: no restart script at " + script.getAbsolutePath());
			return;
		}
		// On Windows, start takes its first quoted argument as a window title, so the empty ""
		// keeps the script path from being read as the title, and /b runs the script without a new
		// window. Elsewhere, nohup keeps the script alive when its parent goes away.
		ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS
				? new ProcessBuilder("cmd.exe", "/c", "start", "/b", "\"\"", script.getAbsolutePath())
				: new ProcessBuilder("nohup", "/bin/sh", script.getAbsolutePath());
		builder.redirectErrorStream(true);
		// The log is appended to, so it keeps the output of every restart, and
		// getRestartLogContents returns all of it.
		builder.redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile()));
		try {
			log.info("Restarting the agent with " + script.getAbsolutePath());
			// The returned Process is neither kept nor waited on.
			builder.start();
		} catch (IOException e) {
			log.error("Could not start the restart script " + script.getAbsolutePath(), e);
		}
	}

	/**
	 * @return the output the restart script wrote, or null if it never ran
	 */
	public String getRestartLogContents() throws IOException {
		File logFile = getLogFile();
		if (!logFile.isFile()) {
			return null;
		}
		return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
	}

	private File getScript() {
		return new File(BasicConfig.getAgentBin() + File.separator + SCRIPT_NAME + (SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh"));
	}

	private File getLogFile() {
		return new File(BasicConfig.getAgentBin() + File.separator + LOG_NAME);
	}
}
