/*
 * Copies the host operating system description from Sigar's OperatingSystem instance into an
 * OperatingSystemObj, while subclasses supply the OS name and whether a restart is pending.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.OperatingSystemObj;

import org.hyperic.sigar.OperatingSystem;

public abstract class OperatingSystemInfo {
    
    /**
     * Gets the operating system info
     * @return Osobject
     */
    public OperatingSystemObj getOperatingSystemInfo() {
        // Fetched outside the try, so an exception from getInstance reaches the caller.
        OperatingSystem os = OperatingSystem.getInstance();

        OperatingSystemObj retVal = new OperatingSystemObj();

        // Any exception stops the copy without logging; fields set before it keep their values and
        // the rest keep their defaults.
        try {
            retVal.setArchitecture(os.getArch());
            retVal.setCpuEndian(os.getCpuEndian());
            retVal.setDataModel(os.getDataModel());
            retVal.setDescription(os.getDescription());
            retVal.setMachine(os.getMachine());
            retVal.setName(os.getName());
            retVal.setPatchLevel(os.getPatchLevel());
            retVal.setVendor(os.getVendor());
            retVal.setVendorCodeName(os.getVendorCodeName());
            retVal.setVendorName(os.getVendorName());
            retVal.setVendorVersion(os.getVendorVersion());
            retVal.setVersion(os.getVersion());
        } catch (Exception e) {

        }
        return retVal;
    }

    public abstract String getOperatingSystemName();

    public abstract Boolean getDoesOsNeedRestart();
}
