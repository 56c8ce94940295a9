/*
 * Configures the MilestoneLite reader for the Go edition, counted as installed when the recording
 * server service runs or the shared configuration.xml exists. All XML parsing, the camera walk and
 * the config reading come from MilestoneLite, using the values this constructor sets.
 */
package com.elnoto.v2.discovery.vms.milestonelite;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FileInstallStrategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@VMS
@ApplicationScoped
@IsInstalled(strategies = {
        @Strategy(strategyClass = ServiceInstallStrategy.class,
                services = {
                        @Service(name = "Milestone Recording Server")
                }),
        @Strategy(strategyClass = FileInstallStrategy.class,
                files = @FilePath(path = "C:\\ProgramData\\Milestone\\Milestone Surveillance\\configuration.xml"))
})
public class MilestoneGoInfo extends MilestoneLite {

    // Must set every protected field that MilestoneLite reads later. That means six monitored
    // services with only the recording server critical, the XML path parsed on first use, and the
    // product name used when the file gives none.
    public MilestoneGoInfo() {
        super();
        // Starting with no parsed nodes makes the first read load the file from xmlFileLocation.
        rootNode = null;
        String[] tempServiceNames = { "Milestone XProtect Mobile Service", "Milestone Image Import Service",
                "Milestone Image Server", "Milestone Log Check Service", "Milestone Recording Server",
                "Milestone Service Control" };
        serviceNames = tempServiceNames;
        String[] tempCritServiceNames = { "Milestone Recording Server" };
        critServiceNames = tempCritServiceNames;
        xmlFileLocation = "C:\\ProgramData\\Milestone\\Milestone Surveillance\\configuration.xml";
        msLiteSpecificVmsName = "Milestone Go";
    }
}
