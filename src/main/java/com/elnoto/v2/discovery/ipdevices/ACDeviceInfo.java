/*
 * Specialises DeviceInfo for access-control devices: it creates AccessControlDevice objects,
 * recognises them by MAC through the manufacturer table, and hands out the access-control
 * management factory. It also keeps its own static list of undetected process names, and device
 * collection itself is delegated to the inherited getDevices.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default @ApplicationScoped
public class ACDeviceInfo extends DeviceInfo<AccessControlDevice> {
    @Inject private AcmsFactory acmsFactory;
    @Inject private ManufacturerDao manufacturerDao;

    /**
     * Static, so the list set through setStaticUndetectedProcList is shared by every instance and
     * stays null until that setter runs.
     */
    private static List<String> secProcNameList;

    @Override
    protected IPDevice createNewDevice(InetAddress ip) {
        return new AccessControlDevice(ip);
    }

    @Override
    protected boolean isDetectedViaMAC(MacAddress mac) {
        return manufacturerDao.isAccessControlDevice(mac);
    }

    @Override
    public Map<InetAddress, AccessControlDevice> getDeviceInfoChild(List<? extends DmsClass> detectedVmsList) {
        return getDevices(detectedVmsList);
    }

    @Override
    protected DmsFactory getDmsFactory() {
        return acmsFactory;
    }

    @Override
    public List<String> getStaticUndetectedProcList() {
        return secProcNameList;
    }

    @Override
    protected void setStaticUndetectedProcList(List<String> secProcNameList) {
        ACDeviceInfo.secProcNameList = secProcNameList;
    }


}
