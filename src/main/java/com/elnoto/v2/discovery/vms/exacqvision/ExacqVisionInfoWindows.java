/*
 * Describes an ExacqVision server installed on Windows, locating it through registry uninstall
 * entries and reporting its services, product details and per-camera retention histograms. A
 * static block runs at class load and tries four uninstall keys in a fixed order. It stores the
 * install location in the inherited xmlFileLocation and remembers the matching key in
 * detected_reg_key. getDmsConfig later reads the display name and version from that same key, so
 * it depends on the static lookup having succeeded. Retention histograms come from a filename-only
 * scan and are then spread across the streams of each camera.
 */
package com.elnoto.v2.discovery.vms.exacqvision;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.vnnjsonobjects.Histogram;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.net.InetAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

/**
 * Install detection is delegated to the service strategy with the exacqVisionServer and WebService
 * service names.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {@Service(name = "exacqVisionServer"),@Service(name = "WebService")})
@Windows
@Default
@VMS
@ApplicationScoped
public class ExacqVisionInfoWindows extends ExacqVisionInfo
{
    // create log interface
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ExacqVisionInfoWindows.class.getName());

    // Holds the uninstall key that supplied the install location. It stays null on test systems or
    // when all four lookups fail, and getDmsConfig reads from it.
    private static String detected_reg_key;

    //region Installed Items
    protected static String[] cameraProcessNames = new String[] { "core.exe" };
    // Both services are reported by getDmsServices; only exacqVisionServer is flagged critical.
    protected static String[] serviceNames = new String[] { "exacqVisionServer", "WebService" };
    protected static String[] critServiceNames = new String[] { "exacqVisionServer" };
    //endregion

    //region Registry Field definitions
    private static final String VMS_SERVER_NAME_VALNAME = "DisplayName";
    private static final String VMS_VERSION_VALNAME = "DisplayVersion";
    // The four keys are tried in this order: exacqVision Server, then HDVRServer, then the same
    // two under Wow6432Node.
    private static final String REG_32BITKEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\exacqVision Server";
    private static final String HDVR_REG_32BITKEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\HDVRServer";
    private static final String REG_64BITKEY = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\exacqVision Server";
    private static final String HDVR_REG_64BITKEY = "SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\HDVRServer";
    private static final String INSTALL_LOCATION_VALNAME = "InstallLocation";
    //endregion

    static
    {
        if (BasicConfig.isTestSystem())
        {
            // Test systems use a fixed directory and skip the registry entirely, leaving
            // detected_reg_key null.
            xmlFileLocation = "C:\\RACATESTSYSTEM\\";
        }
        else
        {
            try {
                // Each lookup throws when its key or value is absent, which moves on to the next
                // key. xmlFileLocation and detected_reg_key are set together, and only after a
                // successful read.
                xmlFileLocation = Advapi32Util.registryGetExpandableStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_32BITKEY, INSTALL_LOCATION_VALNAME);
                detected_reg_key = REG_32BITKEY;
            }
            catch (Exception e)
            {
                try {
                    xmlFileLocation = Advapi32Util.registryGetExpandableStringValue(WinReg.HKEY_LOCAL_MACHINE, HDVR_REG_32BITKEY, INSTALL_LOCATION_VALNAME);
                    detected_reg_key = HDVR_REG_32BITKEY;
                }
                catch (Exception e1) {
                    try {
                        xmlFileLocation = Advapi32Util.registryGetExpandableStringValue(WinReg.HKEY_LOCAL_MACHINE, REG_64BITKEY, INSTALL_LOCATION_VALNAME);
                        detected_reg_key = REG_64BITKEY;
                    }
                    catch (Exception e2) {
                        try {
                            // If this last lookup also fails, the exception is swallowed, leaving
                            // xmlFileLocation at its prior value and detected_reg_key null.
                            xmlFileLocation = Advapi32Util.registryGetExpandableStringValue(WinReg.HKEY_LOCAL_MACHINE, HDVR_REG_64BITKEY, INSTALL_LOCATION_VALNAME);
                            detected_reg_key = HDVR_REG_64BITKEY;
                        }
                        catch (Exception e3) {}
                    }
                }
            }
        }
    }

    @Override
    protected String readXmlFile(String filePath)
    {
        return FileSystemUtils.ReadTextFile(filePath);
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
        // Fills each stream's histograms by matching video file names against exacqRegex; the loop
        // below then spreads the results per camera.
        runVmsRegexHistogram(ipToCameraMap, getDmsNameFromAgent(), videoFileType, exacqRegex, VmsClass.RetentionRunType.FILENAME_ONLY);
        Collection<Camera> cameras = ipToCameraMap.values();
        if (null != cameras) {
            for (Camera camera: cameras) {
                if (null != camera.getStreams()) {
                    Collection<Histogram> histogramMapWithData = null;
                    for (Stream stream: camera.getStreams()) {
                        Collection<Histogram> histograms = stream.getHistograms();
                        if (null != stream.getHistograms()) {
                            for (Histogram hist: histograms) {
                                // A histogram counts as data only with more than one xy point, and
                                // the first stream holding such a histogram supplies its whole
                                // collection. Example: if stream A has one point per histogram and
                                // stream B has a histogram of three points, A and B both receive
                                // B's collection. If no stream qualifies, no stream is changed.
                                if (hist.getXyValues().size() > 1) {
                                    histogramMapWithData = histograms;
                                    break;
                                }
                            }
                        }
                        // Stops at the first qualifying stream, so a later stream with more points
                        // is never preferred.
                        if (null != histogramMapWithData)
                            break;
                    }
                    if (null != histogramMapWithData) // if we found it, fill the streams with data
                        for (Stream stream: camera.getStreams())
                            stream.setCamHists(histogramMapWithData);
                }
            }
        }
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Looks services up by installed name, unlike the process names returned by
        // getConnectionProcessNames.
        return getDmsServicesByName(serviceNames, critServiceNames);
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem configItem = new DmsConfigItem();
        try {
            // Reads from the key found at class load; any failure is logged and leaves the field
            // unset.
            configItem.setProductName(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, detected_reg_key, VMS_SERVER_NAME_VALNAME));
        }
        catch (Exception ex)
        {
            log.error("", ex);
        }
        try {
            configItem.setProductVersion(Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, detected_reg_key, VMS_VERSION_VALNAME));
        }
        catch (Exception ex)
        {
            log.error("", ex);
        }
        configItem.setProductName("ExacqVision VMS");
        return configItem;
    }
}
