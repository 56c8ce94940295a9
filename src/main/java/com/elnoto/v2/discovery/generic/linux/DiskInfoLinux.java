/*
 * Linux disk-information bean, marked deprecated and application-scoped. Its only method,
 * getDiskList, returns null rather than an empty list, so any caller must check for null before
 * iterating.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.DiskInfo;
import com.elnoto.v2.libraries.jsonobjects.Disk;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Deprecated @Linux @Default @ApplicationScoped
public class DiskInfoLinux extends DiskInfo {

	@Override
	public List<Disk> getDiskList() {
		return null;
	}
}
