/*
 * Registers the GVD product with the discovery framework and treats it as installed when the
 * gvd_hd_mvr Windows service is present. It contributes no cameras: getDeviceDataFromDms returns
 * the caller's map untouched. Retention histograms throw UnsupportedOperationException, so callers
 * must handle that. Service health is checked against the same single service in both the ordinary
 * and critical lists, and connections are attributed to the mvr_engine.exe process.
 */
package com.elnoto.v2.discovery.vms;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {
    @Service(name = "gvd_hd_mvr")
})
@Windows
@Default
@VMS
@ApplicationScoped
public class GVDInfo extends VmsClass {

    private static Logger log = Logger.getLogger(GVDInfo.class.getName());
    private static final Integer IDEN_VER = 1;
    private final String[] serviceNames = {"gvd_hd_mvr"};
    private final String[] critServiceNames = {"gvd_hd_mvr"};
    private final String[] cameraProcessNames = {"mvr_engine.exe"};
    private static final String agentVmsName = "GVD";

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {

        return ipToCameraMap;
    }

    // Only the product name is set; version and server name stay unset.
    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();
        config.setProductName("GVD");
        return config;
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    // The same single service is passed as both the ordinary and the critical list, so its state
    // alone decides health.
    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

}
