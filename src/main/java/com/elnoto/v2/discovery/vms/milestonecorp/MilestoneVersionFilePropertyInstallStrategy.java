/*
 * Reports a Milestone install when the version property read from the first existing listed file
 * starts with the required version. Any failure while reading or comparing is logged and treated
 * as not installed.
 */
package com.elnoto.v2.discovery.vms.milestonecorp;

import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.InstallStrategy;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MilestoneVersionFilePropertyInstallStrategy extends InstallStrategy {

	@Override
	public boolean isInstalled(Strategy strategy, Map<String, String> parameters) {
				
		List<String> files = new ArrayList<String>() ;
		for (FilePath f : strategy.files()) {
			try {
				File file = new File(f.path()) ;
				if (file.exists()) {
					files.add(f.path()) ;
				}
			}
			catch (Exception e) {
				log.warn("Could not check file " + f.path(), e) ;
			}
		}
		if (files.isEmpty()) 
			return false ;

		try {
			return getVersion(files).startsWith(parameters.get("version")) ;
		}
		catch (Exception e) {
			log.warn("Could not get Milestone version", e) ;			
		}
		return false ;
	}
	
	/**
	 * Existence is checked again because a file may disappear after isInstalled collected it. Only
	 * the first existing file is read, and "" is returned if none remain.
	 */
	private String getVersion(List<String> files) {
		for (String file : files) {
			File configFile = new File(file);
	    	if (configFile.exists()) {
	    		return FileSystemUtils.getFileProperty(configFile.getAbsolutePath(), "version") ;
	    	}
	    }
		return "" ;
	}
}
