/*
 * Validates a MAC address and stores it as upper-cased text, giving value equality for use in sets
 * and maps. Separators are stripped only for the check; the stored text keeps the separators it
 * was given.
 */
package com.elnoto.libraries.types;

import java.util.regex.Pattern;

/**
 * A MAC address: twelve hex digits, written bare ("00A1B2C3D4E5") or in groups separated by
 * ':', '-' or '.' ("00:a1:b2:c3:d4:e5", "00A1.B2C3.D4E5"). The text is kept as given but upper
 * cased, so two addresses are equal whatever case their sources used (lshw reports lower case,
 * Sigar upper case).
 */
public class MacAddress {

	private static final Pattern SEPARATORS = Pattern.compile("[:\\-.]");
	private static final Pattern TWELVE_HEX = Pattern.compile("[0-9A-Fa-f]{12}");

	private final String macAddr;

	/**
	 * @throws InvalidMacAddressFormat if the text is null or not a MAC address
	 */
	public MacAddress(String macAddr) {
		// Separators are removed before the twelve-digit check, so any mix of ':', '-' and '.'
		// anywhere in the text passes as long as exactly twelve hex digits remain.
		if (macAddr == null || !TWELVE_HEX.matcher(SEPARATORS.matcher(macAddr.trim()).replaceAll("")).matches()) {
			throw new InvalidMacAddressFormat("Not a MAC address: " + macAddr);
		}
		this.macAddr = macAddr.trim().toUpperCase();
	}

	/**
	 * @return the address as given, upper cased
	 */
	public String getMacAddr() {
		return macAddr;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the stored text, so two addresses are equal only when written with the same
		// separators; case does not matter because both were upper cased.
		return obj instanceof MacAddress && macAddr.equals(((MacAddress) obj).macAddr);
	}

	@Override
	public int hashCode() {
		return macAddr.hashCode();
	}

	@Override
	public String toString() {
		return macAddr;
	}

	/**
	 * Thrown when a text is not a MAC address. Unchecked, so setters taking a String can throw it.
	 */
	public static class InvalidMacAddressFormat extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public InvalidMacAddressFormat(String message) {
			super(message);
		}
	}
}
