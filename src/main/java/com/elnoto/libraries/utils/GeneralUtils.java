/*
 * Null-tolerant helpers for comparing, defaulting collections, scanning command output lines and
 * scaling sizes to bytes. None keeps state apart from the constant unit table used by
 * convertByteUnit.
 */
package com.elnoto.libraries.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Small helpers shared by the collectors.
 */
public class GeneralUtils {

	/**
	 * 1024 × 1024 = 1048576 bytes.
	 */
	public static final long BYTES_IN_MEBI = 1024L * 1024L;

	/**
	 * The array position fixes the power: index i means 1024^(i+1), so KB is 1024 and PB is
	 * 1024^5.
	 */
	private static final String[] BYTE_UNITS = {"KB", "MB", "GB", "TB", "PB"};

	public static boolean nullSafeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * @return the larger of the two, the one that is not null, or null if both are
	 */
	public static Integer nullSafeReturnBiggerInt(Integer a, Integer b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return Math.max(a, b);
	}

	/**
	 * @return the collection, or a new empty one if it is null
	 */
	public static <T> Collection<T> initCollection(Collection<T> collection) {
		// A non-null argument comes back as the same instance, so adding to the result changes the
		// caller's collection; only null gets a fresh ArrayList.
		return collection == null ? new ArrayList<T>() : collection;
	}

	/**
	 * @return the list, or a new empty one if it is null
	 */
	public static <T> List<T> initList(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * @return the set, or a new empty one if it is null
	 */
	public static <T> Set<T> initSet(Set<T> set) {
		return set == null ? new HashSet<T>() : set;
	}

	/**
	 * Finds the next non-blank line at or after index.
	 * @return its index if it contains key, else -1
	 */
	public static int isInNextLine(String[] lines, int index, String key) {
		// Blank lines are skipped and the first non-blank one decides. With lines "", "  ", "Size:
		// 4" from index 0, key "Size" gives 2 and key "Free" gives -1 without looking further. An
		// index past the end also gives -1.
		for (int i = index; i < lines.length; i++) {
			if (!lines[i].trim().isEmpty()) {
				return lines[i].contains(key) ? i : -1;
			}
		}
		return -1;
	}

	/**
	 * Converts a size to bytes. The unit (KB, MB, GB, TB or PB, in steps of 1024) is looked for
	 * in unitText, which may be the whole value such as "1.818 TB"; without one the size is
	 * taken as bytes.
	 */
	public static BigDecimal convertByteUnit(BigDecimal size, String unitText) {
		String upper = unitText.toUpperCase();
		// Each unit is a plain substring test on the upper-cased text. For "1.5 GB", i is 2, so
		// 1.5 × 1073741824 = 1610612736. Text such as "0 B" holds no unit and the size stays as
		// bytes.
		for (int i = BYTE_UNITS.length - 1; i >= 0; i--) {
			if (upper.contains(BYTE_UNITS[i])) {
				return size.multiply(BigDecimal.valueOf(1024L).pow(i + 1));
			}
		}
		return size;
	}
}
