/*
 * Finds a ViconNet install through the Windows uninstall registry entries, then reads its
 * gzip-compressed site list file to add cameras to a shared map keyed by IP address. The
 * constructor records the matching registry key and the config path built from its install
 * location. getDeviceDataFromDms decompresses and parses that file into rootNode, parsing only
 * while rootNode is still null, then walks the SiteListConfig, SiteExs and SiteEx elements. For
 * each site not flagged as a host, it creates or reuses a Camera and attaches a stream tagged with
 * this VMS's name and reference. getDmsConfig reads product name and version back from the
 * recorded key.
 */
package com.elnoto.v2.discovery.vms;

import com.cysalio.utils.XmlUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.RegistryUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Vetoed;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Vetoed
@Windows
@Default
@VMS
@ApplicationScoped
public class ViconInfo extends VmsClass {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(ViconInfo.class.getName());

    /**
     * Child nodes of the parsed config document, set by openDBFileIfNeeded and kept for the life
     * of the instance; getDeviceDataFromDms starts its element lookups here.
     */
    protected NodeList rootNode;

    //processes associated with vicon vms
    private String[] serviceProcNames = {"QSApp.exe"};

    //critical processes associated with vicon vms
    private String[] critServiceNames = {"QSApp.exe"};

    private String[] cameraProcessNames = {"QSApp.exe"};

    private static final String VersionValName = "DisplayVersion";
    private static final String DisplayNameValName = "DisplayName";
    private static final String InstallLocationValName = "InstallLocation";
    private static final String InstallDateValName = "InstallDate";

    /**
     * Set only when a ViconNet uninstall entry is found, and null otherwise; getDmsConfig reads
     * name and version from this key.
     */
    private String detected_reg_key;
    private String detected_config_location;

    /**
     * Appended to the registry InstallLocation, which carries no trailing separator here, so
     * "C:\Vicon" becomes "C:\Vicon\VNData\Settings\Config\SiteListCfg.xmb".
     */
    private final String configFileLocationSuffix = "\\VNData\\Settings\\Config\\SiteListCfg.xmb";

    private final static String agentVmsName = "Vicon";

    /**
     * Scans the installed-program map for the ViconNet entry and records its key and config path;
     * if none matches, both fields stay null unless the test-system override below applies.
     */
    public ViconInfo() {
        Map<String, String> programsInRegistry = RegistryUtils.getInstalledProgramNames();

        //find the ViconNet install entry; its config file is a gzipped xml stored with an xmb extension
        for (Map.Entry<String, String> entry : programsInRegistry.entrySet()) {
            String progName = entry.getValue();
            String regKey = entry.getKey();
            // The match ignores case and surrounding spaces, so " ViconNet " matches; the break
            // keeps only the first match.
            if (progName.trim().toLowerCase().equals("viconnet")) {
                String installLocationFromReg = Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_LOCAL_MACHINE,
                        regKey,
                        InstallLocationValName);
                // InstallDate is optional, so it is read only when present and is logged as null
                // otherwise; it is used only in the log line.
                String installDateFromReg = Advapi32Util.registryValueExists(
                        WinReg.HKEY_LOCAL_MACHINE,
                        regKey,
                        InstallDateValName)
                        ? Advapi32Util.registryGetStringValue(
                        WinReg.HKEY_LOCAL_MACHINE,
                        regKey,
                        InstallDateValName)
                        : null;
                log.info("Vicon Install Entry: '" + progName + "' at " + regKey + " - Install Date - " + installDateFromReg, false);
                detected_reg_key = regKey;
                detected_config_location = installLocationFromReg + configFileLocationSuffix;
                break; //for
            }
        }

        //test data fallback
        if (BasicConfig.isTestSystem()) {
            // This applies even when a registry entry was found, replacing the path derived from
            // it.
            detected_config_location = "C:\\RACATESTSYSTEM\\Vicon\\SiteListCfg.xmb";
        }
    }

    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    /**
     * Decompresses the Vicon config file and parses it into rootNode.
     */
    private void openDBFileIfNeeded() {

        log.debug(detected_config_location);

        // Decompresses the whole file into memory on every call, even when rootNode is already
        // parsed; the full text is then logged at info level.
        String uncompressedText = ZipUtils.gZipDecompress(detected_config_location);

        log.info("Vicon File contents: " + uncompressedText);

        File outputFile = null;

        try {
            // The text is written to a temporary file because the parser below is given a file
            // path; the file is deleted at the end whether or not parsing succeeded.
            outputFile = File.createTempFile("lolol", "lolol");
            FileUtils.writeStringToFile(outputFile, uncompressedText);

        } catch (IOException ex) {
            log.error("", ex);
        }

        //parse only once
        if (rootNode == null && !uncompressedText.isEmpty() && outputFile != null && outputFile.exists()) {
            try {

                // Parsing runs only if nothing was parsed before, the decompressed text is
                // non-empty, and the temporary file was written; otherwise the error below is
                // logged.
                final DOMParser parser = new DOMParser();
                // These three features stop the parser from loading external entities and external
                // DTDs referenced by the file.
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser.parse(outputFile.getAbsolutePath());
                final Document doc = parser.getDocument();
                doc.getDocumentElement().normalize();

                // Keeping the document's child list, rather than the root element, lets
                // XmlUtils.getNode find SiteListConfig as a top-level child.
                rootNode = doc.getChildNodes();
            } catch (Exception e) {
                log.error(getDmsNameFromAgent(), e);
                log.error("", e);
            }
        } else {
            log.error("Couldn't open Vicon config");
        }

        if (outputFile != null) {
            outputFile.delete();
        }
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
        // Vicon offers no retention data here, so callers get this exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {

        // Fills the caller's map in place and returns the same instance; cameras already in it are
        // updated rather than replaced.
        openDBFileIfNeeded();

        Node siteListConfigNode = XmlUtils.getNode("SiteListConfig", rootNode);

        Node siteExs = XmlUtils.getNode("SiteExs", siteListConfigNode.getChildNodes());

        List<Node> siteExNodeList = XmlUtils.getListOfNode("SiteEx", siteExs.getChildNodes());

        for (Node siteExNode : siteExNodeList) {
            Node siteNode = XmlUtils.getNode("Site", siteExNode.getChildNodes());
            Node siteInfoNode = XmlUtils.getNode("SiteInfo", siteNode.getChildNodes());
            Node supportFrameFormats = XmlUtils.getNode("SupportedFrameFormats", siteNode.getChildNodes());

            //Vicon host check
            Boolean isHost = null;
            try {
                // A SupportedFrameFormats value of 0 marks the site as a host. A missing or
                // non-numeric value leaves isHost null, so the site is treated as a camera.
                isHost = Integer.parseInt(XmlUtils.getNodeValue(supportFrameFormats)) == 0 ? true : false;
            } catch (NumberFormatException err) {

            }

            //hosts are skipped
            if (Boolean.TRUE.equals(isHost)) {
                log.debug("IT WAS A HOST");
            } else {

                Node nameNode = XmlUtils.getNode("Name", siteInfoNode.getChildNodes());
                String cameraName = XmlUtils.getNodeValue(nameNode);

                Node siteIpNode = XmlUtils.getNode("SiteIP", siteInfoNode.getChildNodes());
                String tempIpField = XmlUtils.getNodeValue(siteIpNode);

                String ipRegex = "\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}$";
                Pattern p = Pattern.compile(ipRegex);

                Matcher m = p.matcher(tempIpField);

                String ipAddr = null;
                if (m.find()) {
                    ipAddr = m.group();
                }

                Node portNode = XmlUtils.getNode("AccessPortNumber", siteNode.getChildNodes());

                // Stays null when AccessPortNumber is absent or not numeric, and is still passed
                // to addConfiguredPort.
                Integer port = null;
                try {
                    port = Integer.parseInt(XmlUtils.getNodeValue(portNode));
                } catch (NumberFormatException err) {

                }

                Camera camera = null;
                InetAddress ipAddress = null;

                try {
                    ipAddress = com.elnoto.utils.InetAddressUtils.forString(ipAddr);
                } catch (UnknownHostException ex) {
                    log.warn("Could not get ipAddress for " + ipAddr);
                }

                // Sites whose address could not be resolved are skipped entirely.
                if (ipAddress == null) {
                    continue;
                }

                //camera has already been recorded
                if (ipToCameraMap.containsKey(ipAddress)) {
                    camera = ipToCameraMap.get(ipAddress);
                } else {
                    // New cameras are put into the shared map so that later sites or other VMS
                    // readers with the same address reuse them.
                    camera = new Camera(ipAddress);
                    ipToCameraMap.put(ipAddress, camera);
                }

                // The config's name overwrites any name an existing camera already had.
                camera.setName(cameraName);

                camera.addConfiguredPort(port);

                // The stream is identified by the camera's host-address string, giving one stream
                // identifier per address.
                Stream stream = camera.getOrAddStream(new Stream(ipAddress.getHostAddress()));
                stream.setVmsName(getDmsNameFromAgent());
                stream.addRefIdentifier(getDmsRef());
            }
        }

        return ipToCameraMap;
    }

    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();

        // Each value is read separately, and a failed read leaves that field unset without
        // stopping the other read.
        try {
            config.setProductName(
                    Advapi32Util.registryGetStringValue(
                            WinReg.HKEY_LOCAL_MACHINE,
                            detected_reg_key,
                            DisplayNameValName));
        } catch (Exception err) {

        }
        try {
            config.setProductVersion(
                    Advapi32Util.registryGetStringValue(
                            WinReg.HKEY_LOCAL_MACHINE,
                            detected_reg_key,
                            VersionValName));
        } catch (Exception err) {

        }
        return config;
    }

    @Override
    public String[] getConnectionProcessNames() {
        // Same process name as the service lists, used when checking camera connections.
        return this.cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        // Vicon is reported as processes wrapped as service items; QSApp.exe is both a service
        // process and a critical one.
        return this.getDmsProcessesAsServices(serviceProcNames, critServiceNames);
    }
}
