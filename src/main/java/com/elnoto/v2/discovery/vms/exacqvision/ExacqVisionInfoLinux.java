/*
 * Describes an ExacqVision server installed on Linux for the discovery layer: it fixes the install
 * directory, reads the XML configuration, and reports process-based services and the product
 * version. A static block points the inherited xmlFileLocation at the fixed install path when the
 * class loads, so every method below works against that directory. Config reads fall back to
 * RunnerUtil when this process cannot read a file. The version comes from plugins.xml first and
 * from the evselftest tool second.
 */
package com.elnoto.v2.discovery.vms.exacqvision;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.linux.RunnerUtil;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

/**
 * Whether the server is installed is decided by the service install strategy, which looks for the
 * edvrserver service.
 */
@IsInstalled(strategyClass = ServiceInstallStrategy.class, services = {@Service(name = "edvrserver")})
@Linux
@Default
@VMS
@ApplicationScoped
@SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "UtilityClass"})
public class ExacqVisionInfoLinux extends ExacqVisionInfo
{
    
    // create log interface
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ExacqVisionInfoLinux.class.getName());
    private static final String installPath = "/usr/local/exacq/server";
    static {
        // Runs once at class load, before any instance method, so getXmlFilePaths and the
        // superclass see the fixed directory.
        xmlFileLocation = installPath;
    }

    private String[] serviceNames = new String[] { "edvrserver" };
    private String[] critServiceNames = new String[] { "core" };
    private String[] cameraProcessNames = new String[] { "core" };


    @Override
    protected List<String> getXmlFilePaths()
    {
        File filePath = new File(xmlFileLocation);
        if (!filePath.exists() || !filePath.canRead())
        {
            // A missing or unreadable directory only records a critical event; the method still
            // delegates to the superclass rather than returning early.
            RockonTracker.addEvent(new Events("Exacq config directory has wrong permissions", "8975618433185", "critical"));
        }
        return super.getXmlFilePaths();
    }


    @Override
    protected String readXmlFile(String filePath) {
        String resultStr = "";
        // fall back to the runner when the file is not readable by this process
        if (!Files.isReadable((new File(filePath)).toPath())) {
            // Files.isReadable is also false for a path that does not exist, so a missing file is
            // routed through the runner too.
            resultStr = RunnerUtil.readFile(filePath);
        }
        else {
            resultStr = FileSystemUtils.ReadTextFile(filePath);
        }
        return resultStr;
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) {
        //TODO: Implement this method for Linux
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] getConnectionProcessNames() {
        // Returns the field itself, so a caller that changes the array changes it for later calls
        // too.
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Services are built from running processes instead of installed service names, with core
        // named as critical.
        return getDmsProcessesAsServices(cameraProcessNames, critServiceNames);
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem configItem = new DmsConfigItem();        

        //Open plugins.xml, read Version attribute
        String filePath = installPath + File.separator + "plugins.xml";
        // The XML navigation below reads rootNode, so this call on plugins.xml has to come first.
        openDBFileIfNeeded(filePath);

        String productVersion = null;
        try {
            // Walks from eDVR to its Modules children, then to the Module node, and reads its
            // Version attribute. Any exception on the way is logged and leaves productVersion null
            // for the fallback.
            productVersion = com.cysalio.utils.XmlUtils.getNodeAttr("Version", 
                                com.cysalio.utils.XmlUtils.getNode("Module", 
                                com.cysalio.utils.XmlUtils.getChildrenOfNode("Modules", 
                                com.cysalio.utils.XmlUtils.getChildrenOfNode("eDVR", rootNode))));
        }
        catch (Exception e)
        {
            log.warn("Error getting vms version by xml", e);
        }
        String res = "";
        if (null == productVersion)
        {
            try {
                res = Executor.Exec(installPath + File.separator + "evselftest -v");
                log.info("Got evselftest result: " + res);
                // Keeps the trimmed text after the first colon, so output "Version: 1.2.3" gives
                // "1.2.3". Output with no colon throws ArrayIndexOutOfBoundsException, which is
                // caught below and leaves the version null.
                productVersion = res.split(":")[1].trim();
            }
            catch (Exception e) {
                log.warn("Error getting vms version by evselftest: " + res, e);
            }
            
        }
         
        // When both sources fail, the version is not set and keeps DmsConfigItem's default.
        if (null != productVersion)
        {
            configItem.setProductVersion(productVersion);
        }
        configItem.setProductName("ExacqVision VMS");
        return configItem;
    }
    
}
