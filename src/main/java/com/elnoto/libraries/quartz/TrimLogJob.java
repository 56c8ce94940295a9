/*
 * A Quartz job that walks the root logger and every current log4j logger, collects each distinct
 * FileAppender and trims the file of each one that has a file name, while holding that appender's
 * lock. trim keeps the tail of an oversized file, starting at a line boundary, and rewrites the
 * file in place instead of rotating it.
 */
package com.elnoto.libraries.quartz;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Trims the agent's log files (run daily by QuartzListener): a log file of the log4j file
 * appenders that has grown above {@link #MAX_BYTES} keeps only its last {@link #KEEP_BYTES},
 * from the first whole line on.
 */
public class TrimLogJob implements Job {

	private static Logger log = Logger.getLogger(TrimLogJob.class);

	/**
	 * With these values a 25 MB file shrinks to just under 5 MB; a file of exactly 20 MB is left
	 * alone.
	 */
	static final long MAX_BYTES = 20L * 1024 * 1024;
	static final long KEEP_BYTES = 5L * 1024 * 1024;

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		for (FileAppender appender : getFileAppenders()) {
			if (appender.getFile() == null) {
				continue;
			}
			// Appending is synchronized on the appender, so nothing is written while trimming.
			synchronized (appender) {
				try {
					if (trim(new File(appender.getFile()), MAX_BYTES, KEEP_BYTES)) {
						log.info("Trimmed log file " + appender.getFile());
					}
				} catch (IOException e) {
					log.error("Could not trim log file " + appender.getFile(), e);
				}
			}
		}
	}

	private Set<FileAppender> getFileAppenders() {
		// A LinkedHashSet drops an appender object that is attached to several loggers, so each
		// appender is handled once, in the order it was found.
		Set<FileAppender> appenders = new LinkedHashSet<>();
		addFileAppenders(LogManager.getRootLogger(), appenders);
		for (Object logger : Collections.list(LogManager.getCurrentLoggers())) {
			// getCurrentLoggers returns a raw Enumeration, hence the list copy and the cast.
			addFileAppenders((Logger) logger, appenders);
		}
		return appenders;
	}

	private void addFileAppenders(Logger logger, Set<FileAppender> appenders) {
		Enumeration<?> all = logger.getAllAppenders();
		while (all.hasMoreElements()) {
			Appender appender = (Appender) all.nextElement();
			if (appender instanceof FileAppender) {
				appenders.add((FileAppender) appender);
			}
		}
	}

	/**
	 * Cuts the file in place down to its last keepBytes (starting after the first line break in
	 * them) when it is longer than maxBytes. Writers appending to the file go on at its new end.
	 *
	 * @return whether the file was trimmed
	 */
	static boolean trim(File file, long maxBytes, long keepBytes) throws IOException {
		// Missing files, directories and files no longer than maxBytes are skipped.
		if (!file.isFile() || file.length() <= maxBytes) {
			return false;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// keepBytes must fit in an int and must not exceed maxBytes; the file is then longer
			// than keepBytes, so the seek below stays within the file.
			byte[] tail = new byte[(int) keepBytes];
			raf.seek(raf.length() - keepBytes);
			raf.readFully(tail);
			int from = 0;
			// Scans to the first '\n' so the kept text starts on a whole line, dropping the
			// partial line cut off by the seek.
			while (from < tail.length && tail[from] != '\n') {
				from++;
			}
			// Steps past the newline; with no newline in the tail, from becomes tail.length and
			// nothing is kept. For example, a tail of "ab\ncd" gives from 3 and keeps "cd".
			from = Math.min(from + 1, tail.length);
			// setLength(0) also moves the file pointer to 0, so the write puts the tail at the
			// start of the emptied file.
			raf.setLength(0);
			raf.write(tail, from, tail.length - from);
		}
		return true;
	}
}
