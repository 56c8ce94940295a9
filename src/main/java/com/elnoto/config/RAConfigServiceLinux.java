/*
 * Supplies the Linux-qualified default RAConfigService, in which every Windows-style path, drive
 * and storage lookup returns null, so Linux callers must be ready for null from each of them.
 */
package com.elnoto.config;

import com.elnoto.platform.os.linux.Linux;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class RAConfigServiceLinux extends RAConfigService {

	@Override
	public String getRaidUtilsDirectory() {
		return null;
	}

	@Override
	public String getWindowsApplicationOrProgramDataFolder() {
		return null;
	}

	@Override
	public String getAllUsersProfileDirectory() {
		return null;
	}

	@Override
	public String getSystemDriveLetter() {
		return null;
	}

	@Override
	public String getSystemRoot() {
		return null;
	}

	@Override
	public String getElnotoStoragePath() {
		return null;
	}

}
