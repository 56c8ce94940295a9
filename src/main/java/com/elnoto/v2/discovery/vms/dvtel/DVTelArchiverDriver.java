/*
 * Describes the archiver role of the VMS on this Windows host to the discovery framework. After
 * injection it reads the 32-bit and 64-bit install paths from the registry once. It reports the
 * archiver services, the critical service and the camera-connection process, and builds the
 * product version from the archiver executable under those paths. Camera data is never read from
 * the archiver itself: getDeviceDataFromDms either hands the work to the injected
 * DVTelDirectoryDriver or returns null. Retention histograms are left untouched.
 */
package com.elnoto.v2.discovery.vms.dvtel;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

/**
 * Install detection is declared rather than coded: one strategy looks for the archiver service and
 * the other for the shared install key under the local-machine root. How the strategies combine is
 * decided by the framework that reads this annotation.
 */
@IsInstalled(strategies = {
        @Strategy(strategyClass = ServiceInstallStrategy.class,
                services = {@Service(name = "Archiver.exe")}),
        @Strategy(strategyClass = RegistryInstallStrategy.class,
                keys = {@RegistryKey(
                        // HKEY_LOCAL_MACHINE
                        root = -2147483646,
                        key = DVTelArchiverDriver.REG_KEY
                )})
})
@Windows
@Default
@VMS
@ApplicationScoped
public class DVTelArchiverDriver extends VmsClass implements LatitudeVMS {
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(DVTelArchiverDriver.class);

    // Used only by getDeviceDataFromDms, both to test whether the directory role is present on
    // this host and to run its database query.
    @Inject
    private DVTelDirectoryDriver directoryDriver;
    @PostConstruct
    public void init(){
        // Runs once after injection, so the install paths exist before getDmsConfig joins file
        // names onto them.
        collectInstallPaths();
    }

    @Inject
    private RAConfigService configService;

    // The same key the directory driver reads; both install-path values live under it.
    static final String REG_KEY = "SOFTWARE\\DVTEL\\LatitudeInstalPath";

    // Full list reported to the framework; only the entries also in critServiceNames are marked
    // critical.
    private final String [] serviceNames = {"Archiver.exe", "Discovery.exe", "UpdateService.exe", "SafRun.exe", "ART.exe"};

    private final String [] critServiceNames = {"Archiver.exe" };
    private final String [] cameraProcessNames = {"ART.exe" };

    private static final String agentVmsName = "DVTel Archiver";

    // Joined directly onto an install path, so that path must end with a separator; an install
    // path of C:\VMS\ gives C:\VMS\Archiver\AM\Archiver.exe.
    private final String criticalServicePath = "Archiver\\AM\\Archiver.exe";

    // Each may stay null when its registry value is absent, because a failed read is only logged.
    private String installPath32;
    private String installPath64;

    @Override
    protected String getAgentDmsName() {
        return DVTelArchiverDriver.agentVmsName;
    }

    private void collectInstallPaths() {
        // The two reads are in separate try blocks so that a missing 32-bit value does not stop
        // the 64-bit read.
        try {
            installPath32 = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, DVTelArchiverDriver.REG_KEY, "InstallationPath");
        } catch(Exception e) {
            log.info("Exception grabbing x86 install path for DVTel - " + e.getMessage());
        }

        try {
            installPath64 = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, DVTelArchiverDriver.REG_KEY, "InstallationPath.(x64)");
        } catch(Exception e) {
            log.info("Exception grabbing x64 install path for DVTel - " + e.getMessage());
        }
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public String[] getConnectionProcessNames() {
        return this.cameraProcessNames;
    }


    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();

        config.setProductName(agentVmsName);

        final String criticalStr = criticalServicePath;
        // Tries the 32-bit install first and falls back to the 64-bit one only when no version was
        // returned; the result may still be null if neither file yields one.
        String version = FileSystemUtils.getFileVersion(installPath32 + criticalStr);
        if (version == null) {
            version = FileSystemUtils.getFileVersion(installPath64 + criticalStr);
        }

        config.setProductVersion(version);

        return config;
    }

    /**
     * Try to get list of device data from DMS itself
     */
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress,
            Camera> ipToDeviceMap) {
        // Delegates only when the directory role is absent on this host and a VMS database IP is
        // configured, so an archiver-only host can still list its cameras through the directory
        // database. In every other case the caller gets null, not its own map back.
        if (!directoryDriver.isInstalled() && configService.getVmsDbIpAddress() != null) {
            return directoryDriver.getDeviceDataFromDms(ipToDeviceMap);
        } else {
            // currently does not support getting recording data straight from archiver
            return null;
        }
    }

    // Declares UnsupportedOperationException but never throws it; the map passed in is not
    // modified.
    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
        // retention data is not collected from the archiver
    }
}
