/*
 * Describes a Milestone XProtect management server installation to the discovery framework.
 * Detection comes from the two @IsInstalled strategies. getDmsServices passes the service names to
 * the inherited getDmsServicesByName. getDmsConfig looks for VideoOS.Server.Service.exe and copies
 * the file's version and description into a DmsConfigItem. The two methods share only the constant
 * arrays, so they can be called in any order.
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
 * Detected as version 12 when the two Milestone services exist and the file strategy reads
 * version "12" from the executable. V13 and V20 use the same services and paths, so this param
 * alone tells them apart.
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
			@Param( key = "version", value = "12" )
		}
	)
})
public class MilestoneXProtectCorpManagementV12 extends MilestoneXProtectCorpManagement{
	private static Logger log = Logger.getLogger(MilestoneXProtectCorpManagementV12.class.getName());

	// This array is empty, so the second argument of getDmsServicesByName names no services.
	private final String[] critServiceNames = {};
	// These names repeat the @Service entries in the annotation. A rename must change both, or
	// detection and service reporting will look for different services.
	private final String[] serviceNames = { "Milestone XProtect Data Collector Server",
											"Milestone XProtect Management Server" };

	// Together with the folder and the file name below, these prefixes describe the same
	// executable as the annotation's FilePath entries, but without the C: drive, which is left to
	// findFileOnAllDrives.
	protected final String[] configFileLocationPrefix = {"Program Files", "Program Files (x86)"};
	protected final String[] configFileLocation = {"Milestone\\XProtect Management Server"};
	protected final String[] configFileName = {"VideoOS.Server.Service.exe"};
	
	@Override
	public List<WindowsServiceItem> getDmsServices(){
		return getDmsServicesByName( serviceNames, critServiceNames );
	}
	
	@Override
	public DmsConfigItem getDmsConfig() {
		// If no file is found, this item is returned as is, with neither version nor name set.
		DmsConfigItem config = new DmsConfigItem();
		// find the files
        Set<File> files = FileSystemUtils.findFileOnAllDrives(configFileLocationPrefix, configFileLocation, configFileName);
        if(files.isEmpty()) {
        	log.error("Unable to find Milestone Config files"); 
        }else {
        	// Each file found overwrites the version. When copies exist under both Program Files
        	// and Program Files (x86), the result holds whichever file the set yields last.
        	for (File configFile : files) {
        		String productVersion = FileSystemUtils.getFileProperty(configFile.getAbsolutePath(), "version");
        		config.setProductVersion(productVersion);
        		// The name is set only from this property. Once one file has set it, a later file
        		// whose description fails the check does not clear it.
        		String description = FileSystemUtils.getFileProperty(configFile.getAbsolutePath(), "description");
        		
        		// The check ignores case; a missing description or one lacking "management"
        		// leaves the name unset.
        		if(description != null && description.toLowerCase().contains("management")) {
        			config.setProductName("Milestone XProtect Management Server");
        		}
        	 	
        		// These lines are logged inside the loop, so they are written once for each file
        		// found.
        		log.info("Product version: " + config.getProductVersion());
        		log.info("Product name: " + config.getProductName());
        	}
        }
		
		return config;
	}
	
}
