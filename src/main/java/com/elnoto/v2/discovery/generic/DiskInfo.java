package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.Disk;

import java.util.List;

/**
 * Provides disk info from the operating system.
 *
 */
public abstract class DiskInfo {
	
	/**
	 * Returns disk info from operating system.
	 * 
	 * @return	disk info
	 */
	public abstract List<Disk> getDiskList();
}
