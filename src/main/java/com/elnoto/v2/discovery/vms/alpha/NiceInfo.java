/*
 * Detects a Nice DVS install on Windows through the registry paths in the class annotation, and
 * supplies its cameras, version and processes to the VmsClass framework. Camera discovery is
 * indirect. getDeviceDataFromDms reads the management host from the custom agent parameter
 * NiceManagementIP, finds the local station id in dvsinfo.ini or SiteMan.xml, and asks that host's
 * /racommand endpoint for the station's cameras. The reply is a JSON map from a success flag to a
 * serialized camera map. It is rebuilt into Camera and Stream objects tagged with this agent's DMS
 * name and reference. getDmsConfig separately finds dvs.exe on any drive and reads its version.
 */
package com.elnoto.v2.discovery.vms.alpha;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.registry.RegistryInstallStrategy;
import com.elnoto.platform.application.installed.registry.RegistryKey;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.security.SecureContext;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;

// root -2147483646 is HKEY_LOCAL_MACHINE
@IsInstalled(strategyClass = RegistryInstallStrategy.class,
        keys = {
                @RegistryKey(value = "Pathname", root = -2147483646, key = NiceInfo.REG_KEY_64),
                @RegistryKey(value = "Pathname", root = -2147483646, key = NiceInfo.REG_KEY_32)
        })
@Windows
@Default
@VMS
@ApplicationScoped
public class NiceInfo extends VmsClass {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceInfo.class.getName());

    // Identifier version given to every Stream built in this class and in NiceManagement, next to
    // the input number and the DMS name.
    public static final Integer IDEN_VER = 1;

    // One process name serves for services, critical services and connection processes:
    // getDmsServices passes the first two arrays and getConnectionProcessNames returns the third.
    private final String[] serviceProcNames = {"DVS.EXE"};
    private final String[] critServiceNames = {"DVS.EXE"};
    private final String[] cameraProcessNames = {"DVS.EXE"};
    // Both registry paths appear in the class annotation for the install check; the Wow6432Node
    // form is where 64-bit Windows shows keys written by 32-bit programs.
    static final String REG_KEY_32 = "SOFTWARE\\alphaSNMP\\CurrentVersion";
    static final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\alphaSNMP\\CurrentVersion";
    static final String PATHNAME_VALNAME = "Pathname";

    // Returned by getAgentDmsName, and used by NiceManagement as the DMS name on the streams it
    // builds.
    public static final String agentVmsName = "Nice";
    // Literal token placed in the OID templates below, in the slot after the SNMP private
    // enterprises prefix 1.3.6.1.4.1 where an enterprise number goes.
    private static final String ENTERPRISE = "[ENTERPRISE]";
    public static final String DMS_REF_PARAMETER = "DMS_REF_PARAMETER";
    public static final String DMS_NAME_PARAMETER = "DMS_NAME_PARAMETER";
    // Query parameter name that getDeviceDataFromDms sends and NiceManagement.runExportDataApi
    // reads back, so both sides depend on this one constant.
    public static final String STATION_ID_PARAMETER = "STATION_ID_PARAMETER";

    // Timeout for the single HTTP GET to the management host, one minute.
    private static final int DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS = 60000;
    private static final String[] differentEnterpriseMibs = new String[]{"3167.7.3", "18546"};


    private static final String realCamNameOidMid = "1.3.6.1.4.1." + ENTERPRISE + ".1.1.1.4.1.19";

    private static final String realBitrateOidMid = "1.3.6.1.4.1." + ENTERPRISE + ".1.1.1.3.6.1.2";

    private static final String realEnabledOrDisabledOidMid = "1.3.6.1.4.1." + ENTERPRISE + ".1.1.1.4.1.3";

    private static final String resolutionOidMid = "1.3.6.1.4.1." + ENTERPRISE + ".1.1.1.4.1.3";

    private static final String fpsOidMid = "1.3.6.1.4.1." + ENTERPRISE + ".1.1.1.4.1.10";

    private static final String BIGWALKOID = "1.3.6.1.4.1." + ENTERPRISE + ".11";

    // Only lines of dvsinfo.ini that contain this text are searched for the station number.
    private static final String keyword = "station=";

    private static final String siteManKeyword = "LastStation";

    private static final String dvsInfoFileName = "dvsinfo.ini";

    private static final String dvsSiteManFileName = "SiteMan.xml";

    // Executable that getDmsConfig searches for; its file version becomes the product version.
    private String dvsConfigfile = "dvs.exe";

    // Captures from after the opening quote and any spaces up to the last quote on the line, so
    // LastStation Id=" 7"/> gives 7.
    private static final String SITE_MAN_STATIONID_REGEX = "LastStation Id=\"\\s*(.*)\"";

    private static final Pattern siteManPattern = Pattern.compile(SITE_MAN_STATIONID_REGEX);

    private static final String IP_INSTANCE_NAME_REGEX = "(.+)\\\\(.+)";

    @Inject
    private RAConfigService configService;

    @Inject
    @SecureContext.Device
    private WebUtils webUtils;


    @Override
    protected String getAgentDmsName() {
        return agentVmsName;
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap) throws UnsupportedOperationException {
        // Retention histograms are not offered for this VMS, and any call fails.
        throw new UnsupportedOperationException("Not supported yet.");
    }


    // Reads the management host from the custom agent parameter NiceManagementIP. A null config or
    // a missing key is reported as FileNotFoundException, which getDeviceDataFromDms catches so
    // that it skips the remote query.
    public String getManagementIP() throws FileNotFoundException {
        Map config = configService.getCustomAgentParamsAsMap();
        String niceManagementIP = null;
        if (config != null && config.containsKey("NiceManagementIP")) {
            niceManagementIP = config.get("NiceManagementIP").toString();
            return niceManagementIP;
        } else {
            throw new FileNotFoundException();
        }
    }

    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap) {
        String managementIpAddress = null;

        try {
            managementIpAddress = getManagementIP();

        } catch (FileNotFoundException e) {
            // Without a management host nothing is queried, and the caller's map is returned
            // unchanged.
            log.warn("No Management IP found. Check custom parameters for management IpAddress!", e);

        }
        if (managementIpAddress != null) {
            try {
                URI url = null;
                try {
                    url = new URIBuilder()
                            .setScheme(configService.getScheme())
                            .setHost(managementIpAddress)
                            .setPort(configService.getPort())
                            .setPath("/racommand")
                            .setCustomQuery("COMMAND=" + "ALPHA_NICE" + "&" + STATION_ID_PARAMETER + "=" + getStationID())
                            .build();
                } catch (URISyntaxException e) {
                    log.error("Error building URI: ", e);
                }
                // Blocking GET with the one-minute timeout; the whole body is read into one string
                // for JSON parsing.
                String ipToCameraMapResopnse = IOUtils.toString(webUtils.httpGet(url, DEFAULT_MANAGEMENT_QUERY_TIMEOUT_MS).getEntity().getContent());

                log.info("Station Id: " + getStationID());
                // Gson wrote the reply's Boolean key as the text true or false; the TypeToken
                // keeps the generic types so the key comes back as a Boolean.
                Type type = new TypeToken<Map<Boolean, String>>() {
                }.getType();
                Gson gson = new Gson();
                HashMap<Boolean, String> responseMap = gson.fromJson(ipToCameraMapResopnse, type);
                Boolean worked = null;
                String result = null;
                // runExportDataApi builds a map with at most one entry, so this loop just pulls it
                // out. With an empty map both locals stay null, and the else branch logs a null
                // result.
                for (Map.Entry<Boolean, String> entry : responseMap.entrySet()) {
                    worked = entry.getKey();
                    result = entry.getValue().toString();

                }
                // Boolean.TRUE.equals also handles the null left by an empty reply.
                if (Boolean.TRUE.equals(worked)) {
                    // Reads back the string that convertIpToCameraToString produced on the
                    // management side.
                    Map<InetAddress, Camera> ipToCameraMapRes = VmsManagementServerUtils.convertStringToIpToCamera(result);

                    for (Map.Entry<InetAddress, Camera> stringCameraEntry : ipToCameraMapRes.entrySet()) {
                        // Each camera is rebuilt rather than reused, so that its streams carry
                        // this agent's getDmsNameFromAgent name and DMS reference. Only the camera
                        // name and the stream input numbers and names are carried over.
                        Camera camera = new Camera(stringCameraEntry.getKey());
                        camera.setName(stringCameraEntry.getValue().getName());

                        Collection<Stream> resStreams = stringCameraEntry.getValue().getStreams();
                        for (Stream stream : resStreams) {
                            // Name, VMS flag and reference are set on the stream returned by
                            // getOrAddStream, not on the argument passed to it.
                            Stream new_stream = camera.getOrAddStream(new Stream(stream.getInputNumber(), this.getDmsNameFromAgent(), IDEN_VER));
                            new_stream.setName(stream.getName());
                            new_stream.setFromVms(true);
                            new_stream.addRefIdentifier(this.getDmsRef());

                        }

                        // put replaces any camera the caller already had under the same address.
                        ipToCameraMap.put(camera.getIpAddr(), camera);
                    }
                } else {
                    log.error("Something went wrong: " + result);
                }
                log.info("ipToCameraMap: " + ipToCameraMap.size());

            } catch (IOException e) {
                log.error("Problem in talking to the management RA", e);

            }
        }


        return ipToCameraMap;
    }

    // Searches every drive under the Dvms folders for dvsinfo.ini or SiteMan.xml. It parses only
    // the first file the returned set yields, choosing the parser by that file's name. Returns
    // null when neither file is found or no line matches.
    private String getStationID() {
        String[] prefixes = {"Dvms", "Program Files (x86)\\Dvms", "Program Files\\Dvms"};
        String[] filenames = {dvsInfoFileName, dvsSiteManFileName};
        Set<File> files;
        String fileName;
        String stationID = null;
        files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
        if (files.isEmpty()) {
            log.error("Unable to find dvsinfo or SiteMan file");
            return null;
        }
        // Only the first element of the set is examined, even when both files exist; the name test
        // ignores case.
        fileName = files.iterator().next().getName();
        if (fileName.equalsIgnoreCase(dvsInfoFileName)) {
            if (files.isEmpty()) {
                log.error("Unable to find dvsinfo file");
            } else {
                String filePath = files.iterator().next().getAbsolutePath();

                // try-with-resources closes the reader; on a read error the error is logged and
                // any id already found is returned.
                try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {

                    String sCurrentLine;
                    while ((sCurrentLine = br.readLine()) != null) {
                        // Every matching line is scanned and a later match overwrites an earlier
                        // one, so the last such line wins. The first run of digits anywhere on the
                        // line is taken, so station=42 gives 42.
                        if (sCurrentLine.contains(keyword)) {
                            String regex = "[0-9]+";
                            Pattern p = Pattern.compile(regex);
                            Matcher m1 = p.matcher(sCurrentLine);

                            if (m1.find()) {
                                stationID = m1.group();
                            }
                        }
                    }

                } catch (IOException e) {
                    log.error("error in reading the dvsinfo file" + e);
                }

            }
        } else if (fileName.equalsIgnoreCase(dvsSiteManFileName)) {
            if (files.isEmpty()) {
                log.error("Unable to find dvs SiteMan file");
            } else {
                String filepath = files.iterator().next().getAbsolutePath();
                try (BufferedReader br = new BufferedReader(new FileReader(filepath))) {
                    String currentLine;
                    while ((currentLine = br.readLine()) != null) {

                        // As with dvsinfo.ini, the last matching line sets the id.
                        if (currentLine.contains(siteManKeyword)) {

                            Matcher m = siteManPattern.matcher(currentLine);
                            if (m.find()) {
                                stationID = m.group(1);

                            }

                        }
                    }
                } catch (IOException e) {
                    log.error("error in reading the dvs SiteMan file" + e);
                }
            }
        }

        return stationID;
    }


    @Override
    public DmsConfigItem getDmsConfig() {
        DmsConfigItem config = new DmsConfigItem();
        // Same three folder prefixes as getStationID, checked on all drives.
        String[] prefixes = {"Dvms", "Program Files (x86)\\Dvms", "Program Files\\Dvms"};
        String[] filenames = {dvsConfigfile};
        // The search name comes from the dvsConfigfile field. A local then holds the full path,
        // or null when nothing is found, and the version is read from that value.
        Set<File> files = FileSystemUtils.findFileOnAllDrives(prefixes, null, filenames);
        String configPath = null;
        if (files.isEmpty()) {
            log.error("Unable to find dvs config files");
        } else {
            // If dvs.exe exists in several places, only the first entry of the set is used.
            String filePath = files.iterator().next().getAbsolutePath();
            configPath = filePath;
            log.info("Path for DVS exe: " + filePath);

        }
        // configPath stays null when dvs.exe is not found, and it is still passed to
        // getFileProperty.
        log.debug("NiceInfo dvsConfigfile: " + configPath);
        String productVersion = FileSystemUtils.getFileProperty(configPath, "version");
        log.info("Product version: " + productVersion);
        // The version is set to whatever getFileProperty returned, while the product name is
        // fixed.
        config.setProductVersion(productVersion);
        config.setProductName("Nice");
        return config;
    }

    @Override
    public String[] getConnectionProcessNames() {
        return cameraProcessNames;
    }

    @Override
    public List<WindowsServiceItem> getDmsServices() {
        return getDmsProcessesAsServices(serviceProcNames, critServiceNames);
    }

}
