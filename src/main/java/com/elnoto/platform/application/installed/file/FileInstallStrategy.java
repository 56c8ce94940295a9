/*
 * Reports installed as soon as any listed path exists; an empty files array yields false.
 */
package com.elnoto.platform.application.installed.file;

import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;

import java.io.File;
import java.util.Map;

public class FileInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String,String> params) {
		for (FilePath file : strategy.files()) {
			try {
				if (new File(file.path()).exists())
					return true;
			} catch (Exception e) {
				// A failing path is logged and skipped, so later paths are still tried.
				log.warn("Could not open file:"+file.path(), e);
			}
		}
		return false;
	}

}
