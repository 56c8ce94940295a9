/*
 * Starts external processes through ProcessBuilder and collects what they print, draining standard
 * error on a separate daemon thread so a process does not block on a full error pipe. The blocking
 * methods go through start, which closes standard input and launches the error logger, then read
 * standard output on the calling thread until it closes before waiting for the exit. The timed
 * method reads output on its own thread so that its wait can end early. Only executeCommand looks
 * at the exit code.
 */
package com.elnoto.libraries.utils;

import com.elnoto.libraries.threading.ThreadingHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Runs external commands and returns what they print on standard output. A command given as one
 * String goes through the system shell (cmd /c on Windows, /bin/sh -c elsewhere), so it may use
 * quotes, pipes and redirects; a String[] is run as it is. Standard error is only logged.
 */
public class Executor {
	private static Logger log = Logger.getLogger(Executor.class.getName());

	/**
	 * Runs the command line through the shell and waits for it.
	 * @return its output, lines joined with "\n" (blank lines kept, no trailing newline); "" if it
	 *         could not be run
	 */
	public static String Exec(String command) {
		// The whole line is passed to the shell as one argument, so the shell's quoting rules
		// apply.
		return Exec(shellCommand(command));
	}

	/**
	 * Runs the command and waits for it.
	 * @return its output, lines joined with "\n" (blank lines kept, no trailing newline); "" if it
	 *         could not be run
	 */
	public static String Exec(String[] command) {
		// A command that fails still returns whatever it printed.
		return String.join("\n", run(command));
	}

	/**
	 * Runs the command and waits for it.
	 * @return its output lines; empty if it printed nothing or could not be run
	 */
	public static String[] execAndGetLines(String[] command) {
		return run(command).toArray(new String[0]);
	}

	/**
	 * Starts the command and hands back a reader over its output, for output too long to hold at
	 * once.
	 * @return the reader, or null if the command could not be started
	 */
	public static ProcessStreamReader execAndGetStreamReader(String[] command) {
		try {
			Process process = start(command);
			// start already drains standard error, so only standard output is left for the reader.
			return new ProcessStreamReader(process);
		} catch (IOException e) {
			log.error("Could not run " + String.join(" ", command), e);
			return null;
		}
	}

	/**
	 * Runs the command line through the shell and waits at most timeoutMillis for it. On time-out
	 * the process and its children are killed.
	 * @return its output, as {@link #Exec(String)} gives it
	 * @throws ThreadingHelpers.ThreadCancellationException if it timed out or the wait was interrupted
	 */
	public static String ThreadedTimeoutExec(String command, int timeoutMillis) throws ThreadingHelpers.ThreadCancellationException {
		Process process;
		try {
			process = start(shellCommand(command));
		} catch (IOException e) {
			log.error("Could not run " + command, e);
			return "";
		}
		// Output is read on its own thread so that the wait below can time out.
		OutputCollector stdout = new OutputCollector(process.getInputStream(), null);
		stdout.start();
		long deadline = System.currentTimeMillis() + timeoutMillis;
		try {
			// On time-out, waitFor with a limit returns false without stopping the process, so the
			// process is killed here.
			if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
				kill(process);
				throw new ThreadingHelpers.ThreadCancellationException(command + " timed out after " + timeoutMillis + " ms");
			}
			// A child left running may hold the output open; it gets only the time that is left.
			stdout.join(Math.max(1, deadline - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			kill(process);
			Thread.currentThread().interrupt();
			throw new ThreadingHelpers.ThreadCancellationException(command + " was interrupted");
		}
		return String.join("\n", stdout.getLines());
	}

	/**
	 * Runs exe, writes input to its standard input and waits for it.
	 * @return its standard output
	 * @throws AuthenticationException if it failed and its error output tells of a rejected login
	 * @throws IOException if it could not be run or exited with a non-zero code for another reason
	 */
	public static String executeCommand(String exe, String input) throws AuthenticationException, IOException {
		Process process = new ProcessBuilder(exe).start();
		// Standard error is drained before input is written, so a process that writes errors while
		// it reads does not stall.
		OutputCollector stderr = new OutputCollector(process.getErrorStream(), null);
		stderr.start();
		try (OutputStream stdin = process.getOutputStream()) {
			// Try-with-resources closes the stream after the write, which signals the end of
			// input.
			stdin.write(input.getBytes(Charset.defaultCharset()));
		} catch (IOException e) {
			// It may end before reading all of its input; its exit code tells what happened.
			log.debug(exe + " did not take all of its input: " + e);
		}
		// Read until the process closes its output, before waitFor, so a full output pipe cannot
		// block the exit.
		String output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
		int exitCode;
		try {
			exitCode = process.waitFor();
			// Joining the collector makes its lines complete before they are inspected below.
			stderr.join();
		} catch (InterruptedException e) {
			kill(process);
			Thread.currentThread().interrupt();
			throw new IOException(exe + " was interrupted", e);
		}
		if (exitCode != 0) {
			String errors = String.join("\n", stderr.getLines());
			// Both streams are searched without regard to case; either word anywhere turns the
			// failure into AuthenticationException.
			String lower = (errors + "\n" + output).toLowerCase();
			if (lower.contains("unauthorized") || lower.contains("authentication")) {
				throw new AuthenticationException(exe + " was refused: " + errors);
			}
			throw new IOException(exe + " exited with " + exitCode + ": " + errors);
		}
		return output;
	}

	/**
	 * Starts the executable and returns without waiting for it; its output is discarded.
	 */
	public static void runExe(String exePath) throws IOException {
		// Both outputs go to the null device and standard input is closed at once, so no pipe is
		// left for this code to service.
		new ProcessBuilder(exePath)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start()
				.getOutputStream().close();
	}

	private static String[] shellCommand(String command) {
		if (SystemUtils.IS_OS_WINDOWS) {
			return new String[] {"cmd.exe", "/c", command};
		}
		return new String[] {"/bin/sh", "-c", command};
	}

	private static Process start(String[] command) throws IOException {
		Process process = new ProcessBuilder(command).start();
		// Nothing is sent on standard input; closing it keeps commands that read it from waiting.
		process.getOutputStream().close();
		// The logger thread is not joined, so error output may be logged after the caller has
		// returned.
		new OutputCollector(process.getErrorStream(), String.join(" ", command)).start();
		return process;
	}

	private static List<String> run(String[] command) {
		try {
			Process process = start(command);
			List<String> lines = readLines(process.getInputStream());
			// Output has been read to its end; waitFor then only collects an exit status, which is
			// ignored.
			process.waitFor();
			return lines;
		} catch (IOException e) {
			log.error("Could not run " + String.join(" ", command), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.error("Interrupted while running " + String.join(" ", command), e);
		}
		// Reached only after a failure, which the caller cannot tell apart from a command that
		// printed nothing.
		return new ArrayList<String>();
	}

	private static void kill(Process process) {
		// Descendants are gathered while the process still exists, since they are found through
		// it.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		// readLine strips "\n", "\r\n" and "\r", and the reader closes the stream when it is done.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Drains one output stream of a process on its own thread. With a command name it logs the
	 * lines (standard error) at debug level; otherwise it keeps them.
	 */
	private static class OutputCollector extends Thread {
		private final InputStream in;
		private final String logName;
		/**
		 * Replaced in one volatile write after all lines are read, so another thread sees either
		 * the empty list or the complete one.
		 */
		private volatile List<String> lines = new ArrayList<String>();

		OutputCollector(InputStream in, String logName) {
			this.in = in;
			this.logName = logName;
			// A daemon thread, so a stuck child process cannot keep the JVM from exiting.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				List<String> read = readLines(in);
				if (logName != null && !read.isEmpty()) {
					log.debug(logName + " error output: " + String.join("\n", read));
				}
				lines = read;
			} catch (IOException e) {
				log.debug("Error reading process output", e);
			}
		}

		List<String> getLines() {
			return lines;
		}
	}
}
