/*
 * Configures the MilestoneLite reader for the enterprise edition, counted as installed when the
 * event server service, the recording server service or the shared configuration.xml is found. It
 * points at the same configuration.xml path as MilestoneGoInfo. It differs from that class in its
 * service lists, the required event server service and the fallback product name.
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
                        @Service(name = "MilestoneEventServerService")
                }),
        @Strategy(strategyClass = ServiceInstallStrategy.class,
                services = {
                        @Service(name = "Milestone Recording Server")
                }),
        @Strategy(strategyClass = FileInstallStrategy.class,
                files= @FilePath(path = "C:\\ProgramData\\Milestone\\Milestone Surveillance\\configuration.xml"))
})
public class MilestoneLiteCorpInfo extends MilestoneLite {

    // Eight services are monitored, with only the recording server critical. requiredServices,
    // null in the base class, is set here to the event server service alone. The product name is
    // the fallback used when the file has no ProductInfo.
    public MilestoneLiteCorpInfo() {
        super();
        // Starting with no parsed nodes makes the first read load the file.
        rootNode = null;
        String[] tempServiceNames = { "Milestone Mobile Service", "Milestone Notification Server",
                "MilestoneEventServerService", "Milestone Image Import Service", "Milestone Image Server",
                "Milestone Log Check Service", "Milestone Recording Server", "Milestone Service Control" };
        serviceNames = tempServiceNames;
        String[] tempRequiredServiceNames = { "MilestoneEventServerService" };
        requiredServices = tempRequiredServiceNames;
        String[] tempCritServiceNames = { "Milestone Recording Server" };
        critServiceNames = tempCritServiceNames;
        xmlFileLocation = "C:\\ProgramData\\Milestone\\Milestone Surveillance\\configuration.xml";
        msLiteSpecificVmsName = "Milestone Xprotect Enterprise";
    }
	
}
