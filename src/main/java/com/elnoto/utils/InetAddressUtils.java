/*
 * Converts between text, byte and InetAddress forms of IP addresses and lists this host's own
 * addresses. The string readers use Guava's literal parser, so only getByName with a host name
 * ever reaches the resolver. getHostAddresses collects the addresses of every up interface, and
 * getAddresses filters that list to reachable ones with IPv4 first. The mask and all-zero helpers
 * work on raw address bytes.
 */
package com.elnoto.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.google.common.net.InetAddresses;

/**
 * Helpers for IP addresses. {@link #forString} reads literal addresses only and never asks DNS.
 */
public class InetAddressUtils {

	private static Logger log = Logger.getLogger(InetAddressUtils.class.getName());

	/**
	 * Reads an IPv4 or IPv6 literal such as "10.1.2.3" or "fe80::1". Surrounding blanks are
	 * ignored.
	 *
	 * @throws UnknownHostException for null, a host name or any other text that is not an address
	 */
	public static InetAddress forString(String ipString) throws UnknownHostException {
		// Null is turned into the same checked exception as bad text, so callers handle a single
		// failure type.
		if (ipString == null) {
			throw new UnknownHostException("No address given");
		}
		try {
			return InetAddresses.forString(ipString.trim());
		} catch (IllegalArgumentException e) {
			// The message quotes the untrimmed input.
			throw new UnknownHostException("Not an IP address: " + ipString);
		}
	}

	/**
	 * Like {@link InetAddress#getByName}, but a literal address is read without a lookup.
	 */
	public static InetAddress getByName(String host) throws UnknownHostException {
		// The literal check uses the trimmed text, matching the trim inside forString.
		if (host != null && InetAddresses.isInetAddress(host.trim())) {
			return forString(host);
		}
		// Host names, including untrimmed ones, go to the JDK resolver; a null host gives the
		// loopback address there.
		return InetAddress.getByName(host);
	}

	/**
	 * @return the address in URI form, with IPv6 in brackets ("[fe80::1]")
	 */
	public static String toUriString(InetAddress address) {
		// IPv4 is returned unchanged; only IPv6 is bracketed.
		return InetAddresses.toUriString(address);
	}

	/**
	 * @return true for null and for the all-zero address (0.0.0.0 or ::), which Sigar reports
	 *         when it has no value
	 */
	public static boolean isMinimum(InetAddress address) {
		if (address == null) {
			return true;
		}
		// Works for both families: 4 zero bytes or 16 zero bytes both count as minimum.
		for (byte b : address.getAddress()) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the net mask for a prefix length, in the family of the given address (24 gives
	 *         255.255.255.0 for IPv4); null if the length does not fit the family
	 */
	public static InetAddress toSubnetMask(InetAddress address, short prefixLength) {
		// Anything that is not Inet4Address, null included, gets a 16-byte IPv6 mask with an
		// allowed range of 0 to 128.
		int bytes = address instanceof Inet4Address ? 4 : 16;
		if (prefixLength < 0 || prefixLength > bytes * 8) {
			return null;
		}
		byte[] mask = new byte[bytes];
		// Sets the top prefixLength bits one by one. For 20: bytes 0 and 1 get all bits, and byte
		// 2 gets bits 0x80, 0x40, 0x20 and 0x10, giving 255.255.240.0.
		for (int i = 0; i < prefixLength; i++) {
			mask[i / 8] |= (byte) (0x80 >>> (i % 8));
		}
		try {
			// getByAddress fails only on a wrong length, which 4 or 16 bytes never are.
			return InetAddress.getByAddress(mask);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * @return every address of every interface of this host that is up, loopback included
	 */
	public static Collection<InetAddress> getHostAddresses() {
		// The LinkedHashSet drops addresses seen on several interfaces and keeps the order the
		// interfaces were listed in.
		Set<InetAddress> addresses = new LinkedHashSet<>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Addresses of interfaces that are down are not included.
				if (nic.isUp()) {
					addresses.addAll(Collections.list(nic.getInetAddresses()));
				}
			}
		} catch (SocketException e) {
			// Addresses gathered before the failure are still returned.
			log.error("Could not list the network interfaces", e);
		}
		return addresses;
	}

	/**
	 * @return the addresses other hosts can reach this one on: no loopback, link-local or
	 *         wildcard addresses; IPv4 addresses first
	 */
	public static List<InetAddress> getAddresses() {
		List<InetAddress> v4 = new ArrayList<>();
		List<InetAddress> v6 = new ArrayList<>();
		for (InetAddress address : getHostAddresses()) {
			// Site-local addresses such as 192.168.x.x are kept; only loopback, link-local and
			// wildcard are removed.
			if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
				continue;
			}
			if (address instanceof Inet4Address) {
				v4.add(address);
			} else {
				v6.add(address);
			}
		}
		// IPv6 entries follow the IPv4 ones, each group in the order getHostAddresses gave.
		v4.addAll(v6);
		return v4;
	}
}
