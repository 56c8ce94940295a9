/*
 * Wraps a process's standard output in a one-line look-ahead. hasNextLine reads and buffers a line
 * in nextLine, and getNextLines hands buffered lines out in batches, clearing the buffer after
 * each. The finished flag stops further reads once end of stream or a read error is seen.
 */
package com.elnoto.libraries.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Reads a running process's standard output line by line, so long outputs can be handled in
 * chunks. The stream is closed once its end is reached.
 */
public class ProcessStreamReader {
	private static Logger log = Logger.getLogger(ProcessStreamReader.class.getName());

	private final BufferedReader reader;
	private String nextLine;
	private boolean finished = false;

	public ProcessStreamReader(Process process) {
		// No charset is given, so the output is decoded with the platform default.
		this.reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/**
	 * True while at least one more line (blank lines included) can be read. Blocks until the
	 * process writes a line or closes its output.
	 */
	public boolean hasNextLine() {
		// A read happens only when nothing is buffered, so repeated calls without consuming give
		// the same answer and lose no line.
		if (nextLine == null && !finished) {
			try {
				nextLine = reader.readLine();
			} catch (IOException e) {
				log.error("Error reading process output", e);
				// A read error is treated as end of output: finished is set and the reader is
				// closed, so later calls return false.
				nextLine = null;
			}
			if (nextLine == null) {
				finished = true;
				try {
					reader.close();
				} catch (IOException e) {
					log.debug("Error closing process output", e);
				}
			}
		}
		return nextLine != null;
	}

	/**
	 * Returns up to count lines, fewer at the end of the output.
	 */
	public Collection<String> getNextLines(int count) {
		Collection<String> lines = new ArrayList<String>();
		while (lines.size() < count && hasNextLine()) {
			lines.add(nextLine);
			// Clearing the buffer makes the next hasNextLine read a fresh line. A count of 0 or
			// less returns an empty list without reading.
			nextLine = null;
		}
		return lines;
	}
}
