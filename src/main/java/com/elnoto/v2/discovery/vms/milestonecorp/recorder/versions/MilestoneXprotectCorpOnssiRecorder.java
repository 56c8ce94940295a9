/*
 * Declares a Windows recorder bean for the OnSSI-branded RC-E-Recorder, counted as installed when
 * that service exists. It reuses the inherited recorder logic, monitoring the one service as both
 * listed and critical and relabelling the product in the reported config.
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
        @Service(name = "RC-E-Recorder")
})
public class MilestoneXprotectCorpOnssiRecorder extends MilestoneXProtectCorpRecorder {
    /**
     * Services for this version
     */
    private final String[] serviceNames = {"RC-E-Recorder"};
    private final String[] critServiceNames = {"RC-E-Recorder"};

    // Takes the config the parent built and overwrites only its product name, so any product name
    // the parent found is replaced by the fixed label.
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
