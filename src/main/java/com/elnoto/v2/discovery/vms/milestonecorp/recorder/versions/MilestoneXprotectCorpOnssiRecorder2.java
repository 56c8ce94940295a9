/*
 * Declares a Windows recorder bean for the OnSSI RC-L_RC-E recording server, counted as installed
 * when that service exists. The inherited recorder logic runs unchanged except for two things: the
 * service list, where the one service is also the critical one, and the product name in the
 * config.
 */
package com.elnoto.v2.discovery.vms.milestonecorp.recorder.versions;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.milestonecorp.recorder.MilestoneXProtectCorpRecorder;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Windows
@Default
@VMS
@ApplicationScoped
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
        @Service(name = "RC-L_RC-E Recording Server")
})
public class MilestoneXprotectCorpOnssiRecorder2 extends MilestoneXProtectCorpRecorder {
    /**
     * Services for this version
     */
    private final String[] serviceNames = {"RC-L_RC-E Recording Server"};
    private final String[] critServiceNames = {"RC-L_RC-E Recording Server"};

    // Starts from the parent's config and replaces its product name with a fixed label, leaving
    // every other field as the parent set it.
    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem vmsConfig = super.getDmsConfig();
        vmsConfig.setProductName("ONSSI Recorder");
        return vmsConfig;
    }

    /**
     * Gets the recording services for this version.
     */
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }
}
