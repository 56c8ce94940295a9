/*
 * Describes one mounted file system as a Storage node. Mount places arrive as plain text through
 * addDirectory, are wrapped in FileRootPath objects and kept in insertion order, so the first one
 * added is the one used by getDirectory and getDriveLetter. The set is created by whichever of
 * addDirectory or getDirectories runs first.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.libraries.types.FileRootPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mounted file system: the device or share it comes from (human name), the directories or drive
 * letters it is mounted on, its file system, mount options and size and use in bytes.
 */
public class Partition extends Storage {

	private String humanName;
	private String filesystem;
	private String options;
	private Long usedBytes;
	/**
	 * A LinkedHashSet: keeps first-insertion order and drops entries that FileRootPath equality
	 * treats as equal.
	 */
	private Set<FileRootPath> directories;

	/**
	 * What the partition is mounted from, e.g. "/dev/sda1" or "//server/share".
	 */
	public void setHumanName(String humanName) {
		this.humanName = humanName;
	}

	/**
	 * The name the partition is mounted from (its human name), or null.
	 */
	public String getMountName() {
		// Reads the same field that setHumanName fills; there is no separate mount name.
		return humanName;
	}

	public String getFilesystem() {
		return filesystem;
	}

	public void setFilesystem(String filesystem) {
		this.filesystem = filesystem;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setUsedBytes(Long usedBytes) {
		this.usedBytes = usedBytes;
	}

	/**
	 * Adds a place the partition is mounted on, e.g. "/boot" or "C:".
	 */
	public void addDirectory(String directory) {
		if (directories == null) {
			directories = new LinkedHashSet<>();
		}
		directories.add(new FileRootPath(directory, false));
	}

	/**
	 * The places the partition is mounted on, never null.
	 */
	public Set<FileRootPath> getDirectories() {
		if (directories == null) {
			directories = new LinkedHashSet<>();
		}
		// Returns the live set, so a caller adding to or removing from it changes this partition.
		return directories;
	}

	/**
	 * The first place the partition is mounted on, or null.
	 */
	public FileRootPath getDirectory() {
		return getDirectories().isEmpty() ? null : getDirectories().iterator().next();
	}

	/**
	 * The mount places as text with their trailing separator, e.g. "C:\" or "/boot/".
	 */
	public Collection<String> getDirectoriesAsString() {
		// Builds a fresh list on each call, so changing it leaves the partition untouched.
		Collection<String> result = new ArrayList<>();
		for (FileRootPath directory : getDirectories()) {
			result.add(directory.getAsStringWithSlash());
		}
		return result;
	}

	/**
	 * The first mount place without its trailing separator, e.g. "C:", or null.
	 */
	public String getDriveLetter() {
		// Returns whatever place was added first, not only drive letters.
		return getDirectory() == null ? null : getDirectory().getAsStringWithNoSlash();
	}
}
