/*
 * Declares the version 7 recorder bean for Windows. It counts as installed when a version-file
 * check over several ConfigurationDataset.xml locations passes with version "7", or when the
 * recording server service is present. Discovery logic comes from the inherited recorder class.
 * This class only supplies the service name lists, which getDmsServices hands to
 * getDmsServicesByName, and the injected V7 management bean that
 * getMilestoneXProtectCorpManagement returns.
 */
package com.elnoto.v2.discovery.vms.milestonecorp.recorder.versions;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Param;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.milestonecorp.MilestoneVersionFileInstallStrategy;
import com.elnoto.v2.discovery.vms.milestonecorp.management.MilestoneXProtectCorpManagement;
import com.elnoto.v2.discovery.vms.milestonecorp.management.versions.MilestoneXProtectCorpManagementV7;
import com.elnoto.v2.discovery.vms.milestonecorp.recorder.MilestoneXProtectCorpRecorder;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The first strategy looks for the data file under the Milestone and OnSSI roots and under the
 * older All Users folder, and passes version 7 to the strategy as a parameter. The second strategy
 * checks for the recording server service with priority 10.
 */
@Windows
@Default
@VMS
@ApplicationScoped
@IsInstalled(strategies = {
        @Strategy(strategyClass = MilestoneVersionFileInstallStrategy.class,
                files = {
                        @FilePath(path = "C:\\ProgramData\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml"),
                        @FilePath(path = "C:\\ProgramData\\Milestone\\XProtect Recording Server\\Offline\\ConfigurationDataset.xml"),
                        @FilePath(path = "C:\\ProgramData\\OnSSI\\RC-E-Recorder\\Offline\\ConfigurationDataset.xml"),
                        @FilePath(path = "C:\\ProgramData\\OnSSI\\RC-L_RC-E Recording Server\\Offline\\ConfigurationDataset.xml"),
                        @FilePath(path = "C:\\Documents and Settings\\All Users\\Application Data\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml")
                },
                params = {@Param(key = "version", value = "7")}),
        @Strategy(strategyClass = ServiceInstallStrategy.class, priority = 10,
                services = {
                        @Service(name = "Milestone XProtect Recording Server")
                })
})
public class MilestoneXProtectCorpRecorderV7 extends MilestoneXProtectCorpRecorder {
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(MilestoneXProtectCorpRecorderV7.class.getName());

    /**
     * Services for this version
     */
    private final String[] serviceNames = {"Milestone XProtect Recording Server"};
    // Holds the same single name as serviceNames, so the one monitored service is also the only
    // critical one.
    private final String[] critServiceNames = {"Milestone XProtect Recording Server"};

    // Set by CDI injection after construction, so it is null until the container has finished
    // setting up this bean.
    @Inject
    private MilestoneXProtectCorpManagementV7 management;


    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    // Returns the injected V7 bean as the general management type, so callers see no
    // version-specific methods.
    @Override
    public MilestoneXProtectCorpManagement getMilestoneXProtectCorpManagement() {
        return management;
    }
}
