/*
 * Runs real shell commands through Executor to check output trimming, stream reading in chunks,
 * and the timed variant, which must return early and stop the work it spawned.
 */
package com.elnoto.libraries.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnoto.libraries.threading.ThreadingHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutorTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void execReturnsOutputWithBlankLinesAndNeverNull() {
		// One string goes through the shell, so pipes work; the trailing newline is dropped.
		assertEquals("a\n\nb", Executor.Exec("printf 'a\\n\\nb\\n' | cat"));
		// An argument array bypasses the shell, so "x y" stays one argument.
		assertEquals("x y", Executor.Exec(new String[] {"echo", "x y"}));
		assertArrayEquals(new String[] {"1", "2"}, Executor.execAndGetLines(new String[] {"seq", "2"}));
		// A command that cannot start gives an empty string, not null or an exception.
		assertEquals("", Executor.Exec(new String[] {"/nonexistent/command"}));
	}

	@Test
	public void streamReaderGivesLinesInChunks() {
		ProcessStreamReader reader = Executor.execAndGetStreamReader(new String[] {"seq", "5"});
		assertEquals(Arrays.asList("1", "2"), reader.getNextLines(2));
		assertEquals(Arrays.asList("3", "4"), reader.getNextLines(2));
		// The last chunk holds only the lines that are left.
		assertEquals(Arrays.asList("5"), reader.getNextLines(2));
		assertFalse(reader.hasNextLine());
	}

	@Test
	public void timeoutExecReturnsInTimeAndKillsOnTimeout() throws Exception {
		assertEquals("done", Executor.ThreadedTimeoutExec("echo done", 10000));

		File pidFile = tmp.newFile();
		long start = System.currentTimeMillis();
		try {
			// The shell backgrounds sleep, writes its PID to the file and then waits; the 500 ms
			// limit must cut it off.
			Executor.ThreadedTimeoutExec("sleep 30 & echo $! > " + pidFile + "; wait", 500);
			fail("expected a time-out");
		} catch (ThreadingHelpers.ThreadCancellationException e) {
			// expected
		}
		// This is well under the 30-second sleep, so the call did not wait for the child.
		assertTrue(System.currentTimeMillis() - start < 10000);
		long childPid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
		Optional<ProcessHandle> child = ProcessHandle.of(childPid);
		if (child.isPresent()) {
			// Waits up to five seconds for the kill to take effect before checking.
			child.get().onExit().get(5, TimeUnit.SECONDS);
		}
		// A PID that is no longer known counts as not alive.
		assertFalse(ProcessHandle.of(childPid).map(ProcessHandle::isAlive).orElse(false));
	}
}
