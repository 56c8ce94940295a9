/*
 * Builds the service list of a Linux host as WindowsServiceItem objects, each with a name, a
 * display name and a RUNNING or STOPPED state, for the shared ServiceUtils lookups. Each query
 * first checks for the systemd runtime folder, then either asks systemctl or walks the init
 * scripts. Every outside command goes through run. run waits at most 30 seconds and turns any
 * failure into empty output with exit code -1, so callers see a missing or stopped service rather
 * than an exception.
 */
package com.elnoto.v2.libraries.utils;

import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Finds the services of a Linux host. On a host booted with systemd they are its service units
 * (named without ".service"); otherwise they are the scripts in /etc/init.d. A service is
 * RUNNING when systemd reports it running, or when its init script's "status" exits with 0
 * (the LSB convention); otherwise it is STOPPED.
 */
public class LinuxServiceUtils extends ServiceUtils {

	private static Logger log = Logger.getLogger(LinuxServiceUtils.class.getName());

	private static final String SYSTEMD_RUNTIME_DIR = "/run/systemd/system";
	private static final String INIT_D_DIR = "/etc/init.d";
	private static final String SERVICE_SUFFIX = ".service";
	private static final long COMMAND_TIMEOUT_SECONDS = 30;
	/**
	 * Picks the program out of systemd's ExecStart value: "{ path=/usr/sbin/cron ;
	 * argv[]=/usr/sbin/cron -f ... }" gives /usr/sbin/cron, because \S+ stops at the space before
	 * the semicolon.
	 */
	private static final Pattern EXEC_START_PATH = Pattern.compile("path=(\\S+)");

	@Override
	public String getExecutablePathFromServiceName(String serviceName) {
		if (isSystemd()) {
			// The unit name is the service name plus .service; a failed or timed-out systemctl
			// gives empty output, so find fails and the method returns null.
			String execStart = run("systemctl", "show", "--property=ExecStart", "--value", serviceName + SERVICE_SUFFIX).output;
			Matcher matcher = EXEC_START_PATH.matcher(execStart);
			return matcher.find() ? matcher.group(1) : null;
		}
		File script = new File(INIT_D_DIR, serviceName);
		return script.isFile() ? script.getAbsolutePath() : null;
	}

	@Override
	protected List<WindowsServiceItem> getServices() {
		return isSystemd() ? getSystemdServices() : getInitDServices();
	}

	private boolean isSystemd() {
		// This folder's presence is the usual test for a host booted with systemd, as opposed to
		// one that merely has systemctl installed.
		return new File(SYSTEMD_RUNTIME_DIR).isDirectory();
	}

	/**
	 * Unit files give every installed service; loaded units add their state and description.
	 */
	private List<WindowsServiceItem> getSystemdServices() {
		// Entries are keyed by the full unit name so both loops meet on the same entry; insertion
		// order puts installed units first and loaded-only units after them.
		Map<String, WindowsServiceItem> services = new LinkedHashMap<>();
		// Each line: "name.service  enabled  enabled"
		for (String line : run("systemctl", "list-unit-files", "--type=service", "--no-legend", "--no-pager").output.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields[0].endsWith(SERVICE_SUFFIX) && !fields[0].contains("@")) {
				services.put(fields[0], newService(fields[0], "STOPPED"));
			}
		}
		// Each line: "name.service  loaded  active  running  Description text"
		for (String line : run("systemctl", "list-units", "--type=service", "--all", "--no-legend", "--no-pager", "--plain").output.split("\n")) {
			// A limit of 5 keeps a description with spaces whole: "a.service loaded active running
			// My daemon" gives fields[3] "running" and fields[4] "My daemon". Blank and short
			// lines are skipped.
			String[] fields = line.trim().split("\\s+", 5);
			if (fields.length < 4 || !fields[0].endsWith(SERVICE_SUFFIX)) {
				continue;
			}
			WindowsServiceItem item = services.get(fields[0]);
			if (item == null) {
				item = newService(fields[0], "STOPPED");
				services.put(fields[0], item);
			}
			// Only the fourth column counts, so a unit listed as "active exited" stays STOPPED.
			if (fields[3].equals("running")) {
				item.setServiceState("RUNNING");
			}
			if (fields.length == 5) {
				item.setDisplayName(fields[4]);
			}
		}
		return new ArrayList<>(services.values());
	}

	private List<WindowsServiceItem> getInitDServices() {
		List<WindowsServiceItem> services = new ArrayList<>();
		// listFiles gives null when the folder is missing or unreadable, and the result is then an
		// empty list.
		File[] scripts = new File(INIT_D_DIR).listFiles();
		if (scripts == null) {
			return services;
		}
		for (File script : scripts) {
			if (script.isFile() && script.canExecute()) {
				// The scripts are run one after another, so each slow script can add up to 30
				// seconds to the listing.
				String state = run(script.getAbsolutePath(), "status").exitCode == 0 ? "RUNNING" : "STOPPED";
				services.add(newService(script.getName(), state));
			}
		}
		return services;
	}

	private static WindowsServiceItem newService(String unitOrScript, String state) {
		String name = unitOrScript.endsWith(SERVICE_SUFFIX)
				? unitOrScript.substring(0, unitOrScript.length() - SERVICE_SUFFIX.length())
				: unitOrScript;
		WindowsServiceItem item = new WindowsServiceItem();
		item.setServiceName(name);
		item.setDisplayName(name);
		item.setServiceState(state);
		return item;
	}

	/**
	 * Runs a command with its output and errors merged. A command that cannot start, or that
	 * runs too long, gives empty output and exit code -1.
	 */
	private static CommandResult run(String... command) {
		File outputFile = null;
		try {
			// Output goes to a temporary file rather than a pipe, so a command that writes a lot
			// cannot stall on a full pipe while waitFor waits; finally deletes the file on every
			// path.
			outputFile = File.createTempFile("service-utils", ".out");
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(outputFile).start();
			if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				log.warn("Timed out running " + String.join(" ", command));
				return new CommandResult("", -1);
			}
			return new CommandResult(new String(Files.readAllBytes(outputFile.toPath()), StandardCharsets.UTF_8), process.exitValue());
		} catch (IOException e) {
			log.debug("Could not run " + String.join(" ", command), e);
			return new CommandResult("", -1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new CommandResult("", -1);
		} finally {
			if (outputFile != null) {
				outputFile.delete();
			}
		}
	}

	private static class CommandResult {
		final String output;
		final int exitCode;

		CommandResult(String output, int exitCode) {
			this.output = output;
			this.exitCode = exitCode;
		}
	}
}
