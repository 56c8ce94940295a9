/*
 * Checks whether a host answers, by echo requests through InetAddress.isReachable or by opening a
 * TCP connection, each limited to a fixed time per attempt. ping runs its attempts one after
 * another and averages the answered ones; the other two checks build on it or stand alone.
 */
package com.elnoto.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Reachability checks for a host.
 */
public class NetworkUtils {

	private static Logger log = Logger.getLogger(NetworkUtils.class.getName());

	/** Time allowed for one echo or one connection, in milliseconds. */
	private static final int TIMEOUT_MS = 2000;

	/**
	 * Sends count echo requests, one after the other (ICMP when the JVM may, otherwise a TCP
	 * connection to the echo port, as {@link InetAddress#isReachable} does).
	 *
	 * @return the mean round trip of the answered requests in milliseconds, or null if none was
	 *         answered
	 */
	public static Integer ping(InetAddress address, int count) {
		if (address == null) {
			return null;
		}
		long total = 0;
		int answered = 0;
		// Attempts run one after another, so an unreachable host takes up to count × 2 seconds.
		for (int i = 0; i < count; i++) {
			long start = System.nanoTime();
			try {
				if (address.isReachable(TIMEOUT_MS)) {
					// Each round trip is cut to whole milliseconds before it is added to the
					// total.
					total += (System.nanoTime() - start) / 1000000L;
					answered++;
				}
			} catch (IOException e) {
				// A failed attempt counts as unanswered.
				log.debug("Ping to " + address.getHostAddress() + " failed", e);
			}
		}
		// For example, answers of 12 and 15 ms with one miss give 27 / 2 = 13; a count of zero or
		// less gives null.
		return answered == 0 ? null : (int) (total / answered);
	}

	/**
	 * @return true if the host answers one echo request
	 */
	public static boolean isPingable(InetAddress address) {
		return ping(address, 1) != null;
	}

	/**
	 * @return true if a TCP connection to the port can be opened
	 */
	public static boolean isPortOpen(InetAddress address, int port) {
		// try-with-resources closes the socket whether or not the connect succeeds.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), TIMEOUT_MS);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}
}
