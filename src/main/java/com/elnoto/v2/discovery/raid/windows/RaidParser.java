/*
 * Template for the parser of one RAID controller's tool. A subclass names the tool and the report
 * key, reports through raidExists whether a controller is there, and returns the tool's report
 * lines from grabData. parseData turns that report into volumes, kept in the shared volumes field.
 * matchWithSmartmontools then joins those volumes to the operating system's disks and partitions.
 * getExeFile resolves a tool name against the RAID utilities directory held by the injected config
 * service.
 */
package com.elnoto.v2.discovery.raid.windows;

import com.elnoto.config.RAConfigService;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;

import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Base for a parser of one RAID controller's command-line tool: it checks that the controller is
 * there, runs the tool and turns its report into volumes.
 */
public abstract class RaidParser {

	/**
	 * Field-injected, so getExeFile needs a container-managed instance.
	 */
	@Inject private RAConfigService configService;

	/** The volumes of the last {@link #parseData()}. */
	protected Collection<Volume> volumes;

	/**
	 * @return the path of the controller's tool
	 */
	public abstract String getUtilFilePath();

	/**
	 * @return the name the parser's output is reported under
	 */
	public abstract String getKey();

	/**
	 * @return whether the tool is there and finds a controller
	 */
	public abstract boolean raidExists();

	/**
	 * @return the lines of the tool's report
	 */
	public abstract String[] grabData();

	/**
	 * Runs the tool and reads its report.
	 *
	 * @return the RAID volumes, also kept in {@link #volumes}
	 */
	public abstract Collection<Volume> parseData();

	/**
	 * Gives each volume the partitions of the operating system disk it is.
	 *
	 * @return the disks that matched a volume
	 */
	public abstract Collection<Disk> matchWithSmartmontools(Collection<Volume> volumeList, Multimap<Disk, Partition> diskPartitionMap);

	/**
	 * @return the named tool in the agent's RAID utilities directory
	 */
	protected File getExeFile(String exeName) {
		// Reads the directory from configService on every call; exeName is resolved relative to
		// it.
		return new File(configService.getRaidUtilsDirectory(), exeName);
	}
}
