/*
 * Reports a Milestone XProtect management server install as version 20. Detection uses the same
 * service and file-property strategies as V12 and V13. getDmsServices hands the constant service
 * names to the inherited getDmsServicesByName. getDmsConfig finds VideoOS.Server.Service.exe and
 * fills a DmsConfigItem with its version property and a fixed product name. The methods share only
 * the constant arrays.
 */
package com.elnoto.v2.discovery.vms.milestonecorp.management.versions;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Param;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.milestonecorp.MilestoneVersionFilePropertyInstallStrategy;
import com.elnoto.v2.discovery.vms.milestonecorp.management.MilestoneXProtectCorpManagement;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

/**
 * Detected as version 20 when the two Milestone services exist and the file strategy reads
 * version "20" from the executable. V12 and V13 share these services and paths; this param is the
 * only difference.
 */
@VMS()
@Windows
@Default
@ApplicationScoped
@IsInstalled( strategies = {
	@Strategy(
		strategyClass = ServiceInstallStrategy.class,
		priority = 10,
		services = {
			@Service( name = "Milestone XProtect Data Collector Server" ),
			@Service( name = "Milestone XProtect Management Server" )
		}
	),
	@Strategy(
		strategyClass = MilestoneVersionFilePropertyInstallStrategy.class,
		files = {
			@FilePath( path = "C:\\Program Files\\Milestone\\XProtect Management Server\\VideoOS.Server.Service.exe" ),
			@FilePath( path = "C:\\Program Files (x86)\\Milestone\\XProtect Management Server\\VideoOS.Server.Service.exe" )
		},
		params = {
			@Param( key = "version", value = "20" )
		}
	)
})
public class MilestoneXProtectCorpManagementV20 extends MilestoneXProtectCorpManagement{
	private static Logger log = Logger.getLogger(MilestoneXProtectCorpManagementV20.class.getName());

	// This array is empty, so no names go into the second argument of getDmsServicesByName.
	private final String[] critServiceNames = {};
	// These names duplicate the annotation's @Service names, so both must change together.
	private final String[] serviceNames = { "Milestone XProtect Data Collector Server",
											"Milestone XProtect Management Server" };

	// These prefixes combine with the folder and file name below into the same executable as the
	// FilePath entries, without the drive letter, which findFileOnAllDrives handles.
	protected final String[] configFileLocationPrefix = {"Program Files", "Program Files (x86)"};
	protected final String[] configFileLocation = {"Milestone\\XProtect Management Server"};
	protected final String[] configFileName = {"VideoOS.Server.Service.exe"};
	
	@Override
	public List<WindowsServiceItem> getDmsServices(){
		return getDmsServicesByName( serviceNames, critServiceNames );
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		// If no file is found, the returned item has no version and no name.
		DmsConfigItem config = new DmsConfigItem();
		// find the files
        Set<File> files = FileSystemUtils.findFileOnAllDrives(configFileLocationPrefix, configFileLocation, configFileName);
        if(files.isEmpty()) {
        	log.error("Unable to find Milestone Config files"); 
        }else {
        	// Each file overwrites the version, so with two installed copies the last file the set
        	// yields decides it.
        	for (File configFile : files) {
        		String productVersion = FileSystemUtils.getFileProperty(configFile.getAbsolutePath(), "version");
        		config.setProductVersion(productVersion);
        		// Unlike V12 and V13, the name is set without reading the description, so every
        		// file found yields this name.
        		config.setProductName("Milestone XProtect Management Server");
        		
        		// These lines are logged once for each file found.
        		log.info("Product version: " + config.getProductVersion());
        		log.info("Product name: " + config.getProductName());
        	}
        }
		
		return config;
	}
	
}
