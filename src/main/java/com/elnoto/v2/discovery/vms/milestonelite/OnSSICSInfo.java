/*
 * Builds the discovery profile for an OnSSI video management install on Windows, as a
 * MilestoneLite subclass. The annotations describe installation by a stream server service or
 * either of two configuration files. The constructor fills the inherited service lists and the
 * display name, then picks one configuration file for the inherited xmlFileLocation. On a test
 * system a fixed path is used; otherwise each existing candidate file is checked and the one with
 * the latest modification time wins.
 */
package com.elnoto.v2.discovery.vms.milestonelite;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FileInstallStrategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@VMS @Windows @Default @ApplicationScoped
@IsInstalled (strategies = {
		@Strategy(strategyClass=ServiceInstallStrategy.class, services= {
				@Service(name="VIGIL Stream Server Service")}),
		@Strategy(strategyClass=FileInstallStrategy.class, files= {
				@FilePath(path="C:\\ProgramData\\OnSSI\\RC-C\\configuration.xml"),
				@FilePath(path="C:\\ProgramData\\OnSSI\\RC-P_RC-I_RC-C\\configuration.xml")})
})

public class OnSSICSInfo extends MilestoneLite
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(OnSSICSInfo.class.getName());

    public OnSSICSInfo()
    {
    	rootNode = null;
    	
        // Every OnSSI service the profile tracks; only the recording server is also listed as
        // critical below.
        String tempServiceNames[] = new String[]{
                "OnSSI Image Import Service",
                "OnSSI Image Server",
                "OnSSI Log Check Service",
                "RC-C RC-I EventProxy",
                "OnSSI Recording Server",
                "OnSSI Service Control"
        };
        
        // Same two paths as the FileInstallStrategy annotation, kept here so the newest one can be
        // chosen.
        String onssiFilepaths[] = new String[] {
				"C:\\ProgramData\\OnSSI\\RC-C\\configuration.xml",
				"C:\\ProgramData\\OnSSI\\RC-P_RC-I_RC-C\\configuration.xml"
        };
        serviceNames = tempServiceNames;
        
        String tempCritServiceNames[] = new String[]{
                "OnSSI Recording Server"
        };
        critServiceNames = tempCritServiceNames;
    	// The test path is taken without checking that it exists, and the candidate loop is
    	// skipped entirely.
    	if (BasicConfig.isTestSystem())
    		this.xmlFileLocation = "C:\\RACATESTSYSTEM\\configuration.xml";
    	else {
    		// Of the existing config files, pick the most recently modified one
    		for(int k=0; k<onssiFilepaths.length; k++) {
    			String filepath = onssiFilepaths[k];
    			log.info("Checking filepath" + k + ": " + filepath, false);
    			if(FileSystemUtils.FileExists(filepath)) {
    				log.info("OnSSICSInfo path "+ k +": " + filepath, false);
    				log.info("OnSSICSInfo size " + k + ": " + new File(filepath).length() + " bytes", false);
    				log.info("OnSSICSInfo last mod" + k + ": " + new Date(new File(filepath).lastModified()), false);
    				// The first existing file is taken as the initial choice; later ones must be
    				// strictly newer to replace it. For example, if RC-C has time 100 and
    				// RC-P_RC-I_RC-C has time 200, RC-C is chosen at k=0 and replaced at k=1.
    				// Equal times keep the earlier path. If neither file exists, xmlFileLocation
    				// keeps its inherited value.
    				if(this.xmlFileLocation == null) {
    					this.xmlFileLocation = filepath;
    				}
    				else {
        				File fileBeingEvaluated = new File(filepath);
        				File currentlyChosenFile = new File(this.xmlFileLocation);
    					if (fileBeingEvaluated.lastModified() > currentlyChosenFile.lastModified())
    						this.xmlFileLocation = filepath;
    					// This message is logged whenever a second file exists, whether or not it
    					// replaced the first.
    					log.info("There are multiple ONSSI files! choosing the one with the most recent modified date", false);
    				}
    			}
    		}

    	}
    	log.info("Chosen config file: " + this.xmlFileLocation, false);
        msLiteSpecificVmsName = "OnSSI";
    }
}
