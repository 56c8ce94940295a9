package com.elnoto.v2.discovery.vms.milestonecorp.management;

import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.Credential;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.utils.VmsConfigSetup;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.communication.CredentialDto;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.DeviceCredentialDto;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.naming.AuthenticationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class MilestoneXProtectCorpManagement extends VmsClass {

    private static Logger log = Logger.getLogger(MilestoneXProtectCorpManagement.class.getName());

    private final String[] cameraProcessNames =
            {
                    "ProxySrv.exe",
                    "VideoOS.Recorder.Service.exe",
            };

    protected final String[] configFileLocationPrefix =
            {
                    "Program Files",
                    "Program Files (x86)"
            };

    protected final String[] configFileLocation =
            {
                    "Milestone\\XProtect Corporate Management Server\\IIS\\ManagementServer",
                    "Milestone\\XProtect Management Server\\IIS\\ManagementServer",
            };

    protected final String[] configFileName =
            {
                    "Web.config",
            };

    private static final String agentVmsName = "Milestone XProtect Corporate Management";

    /**
     * Sent as the first input line of MilestoneDriver.exe to select the operation.
     */
    private static final String TOGGLE_RECORDING_COMMAND_NUMBER = "3";

    private static final String GET_ALL_CAMERA_PASSWORDS_COMMAND_NUMBER = "2";

    private static final String CHANGE_CAMERA_COMMAND_NUMBER = "1";

    @Inject
    private RAConfigService configService;

    @Inject
    private SharedUpdateUtils sharedUpdateUtils;

    @Override
    protected String getAgentDmsName()
    {
        return agentVmsName;
    }

    @Override
    public String[] getConnectionProcessNames()
    {
        return cameraProcessNames;
    }

    protected boolean checkMilestoneXProtectCorpManagementInstalled(String[] serviceNames, String versionNum) {
        // check if services are installed first
        if (areDmsServicesInstalled(serviceNames)) {
            String vmsVersion = getDmsVersion();
            // This is a prefix match: versionNum "11" accepts "11.3.0". A null version counts as
            // not installed.
            return (vmsVersion != null && vmsVersion.startsWith(versionNum));
        }

        return false;
    }
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms(Map<InetAddress, Camera> ipToCameraMap)
    {
        // The map is returned unchanged. No device data is read from this VMS.
        return ipToCameraMap;
    }

    /**
     * Returns null when no config file parses, when either value is missing, or when both logins
     * fail. Callers must check for null.
     */
    private Connection getMilestoneSqlConnection()
    {
        try {
            // If the driver class is missing, the error is only logged. getConnection below then
            // throws SQLException, and the method returns null.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        } catch (ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage()); //This should never happen
            log.error("", ex);
        }

        String databaseName = null;
        String domainName = null;
        // FIRST WE NEED TO FIND THE DATABASE AND THE SERVER NAME
        Set<File> fileLocations = FileSystemUtils.findFileOnAllDrives(configFileLocationPrefix, configFileLocation, configFileName);
        DOMParser parser = null;
        // Only the last file in the set decides. If it fails to parse, parser ends up null even
        // when an earlier file parsed, and no connection is tried.
        for (File configFile:fileLocations) {
            try {
                parser = new DOMParser();
                // A Web.config that contains a DOCTYPE throws SAXException here and is treated
                // like an unreadable file.
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                parser.parse(configFile.getAbsolutePath());
            } catch (SAXException | IOException ex) {
                parser = null;
            }
        }

        if (parser != null) {
            Document doc = parser.getDocument();
            doc.getDocumentElement().normalize();

            NodeList nodes = doc.getChildNodes();
            NodeList configurationChildren = XmlUtils.getChildrenOfNode("configuration", nodes);
            NodeList appSettingsChildren = XmlUtils.getChildrenOfNode("appSettings", configurationChildren);

            for (int i = 0; i < appSettingsChildren.getLength(); i++) {
                Node keyValue = appSettingsChildren.item(i);
                // Text and comment nodes between the appSettings entries have no local name and
                // are skipped.
                if (keyValue.getLocalName() != null) {
                    String key = XmlUtils.getNodeAttr("key", keyValue);
                    if (key != null && key.equals("ConnectionString")) {
                        String value = XmlUtils.getNodeAttr("value", keyValue);

                        // next in the string is something like this "Data Source=DV";Initial Catalog='SurveillanceServer';Integrated Security=True;
                        Pattern p = Pattern.compile("initial catalog=\\'(\\w+)\\'", Pattern.CASE_INSENSITIVE);
                        Matcher m = p.matcher(value);
                        if (m.find()) {
                            if (m.groupCount() > 0) {
                                databaseName = m.group(1);
                            }
                        }

                        // within the string is something like this "Data Source=DV";Initial Catalog='SurveillanceServer';Integrated Security=True;
                        p = Pattern.compile("Data Source=(\\w+)");
                        m = p.matcher(value);
                        if (m.find()) {
                            if (m.groupCount() > 0) {
                                domainName = m.group(1);
                            }
                        }
                    }
                }
            }
        }

        Connection conn = null;
        if (databaseName != null && domainName != null) {
            // The host is always localhost. The captured Data Source value goes into the jTDS
            // domain parameter, not the host.
            String url = "jdbc:jtds:sqlserver://localhost/" + databaseName + ";domain=" + domainName + ";integratedSecurity=sspi";

            try {
                // Windows integrated login is tried first. The stored VMS login is used only if
                // that throws.
                conn = DriverManager.getConnection(url);
            } catch (SQLException defaultLoginEx) {
                // exception in the SQL
                log.debug("<<<<Exception Logging in with default>>>> " + defaultLoginEx.getMessage()); //This will occur if the configuration is incorrect
                try {
                    conn = DriverManager.getConnection(url, VmsConfigSetup.getVmsLogin(), VmsConfigSetup.getDecryptedVmsPassword());
                } catch (SQLException loginEx) {
                    // exception in the SQL
                    log.debug("<<<<Exception Logging in>>>> " + loginEx.getMessage()); //This will occur if the  default configuration is incorrect
                }
            }

            if (conn == null) {
                log.debug("Error logging into SQL");
            } else {
                log.debug("Successfully logged into SQL server");
            }
        }

        return conn;
    }

    @Override
    public DmsConfigItem getDmsConfig()
    {
        DmsConfigItem config = new DmsConfigItem();

        Connection conn = getMilestoneSqlConnection();
        if (conn == null) {
            // Without a SQL connection, an empty config is returned, not null.
            return config;
        }

        try {
            Statement stmt = conn.createStatement();

            // Fill the product version
            ResultSet rs_version = stmt.executeQuery("SELECT version FROM System");
            if (rs_version.next()) {
                config.setProductVersion(rs_version.getString("version"));
            }
            rs_version.close();

            // Lastly fill the server name
            ResultSet rs_serverName = stmt.executeQuery("SELECT Name FROM Recorders");
            if (rs_serverName.next()) {
                config.setServerName(rs_serverName.getString("Name"));
            }
            rs_serverName.close();

            // The product name is set only when both queries returned a row. Only the first
            // Recorders row supplies the server name.
            if (config.getProductVersion() != null && config.getServerName() != null) {
                config.setProductName("Milestone XProtect Corporate");
            }

            stmt.close();
        } catch (SQLException ex) {
            // exception in the SQL
            log.debug("<<<<Exception in the SQL>>>> " + ex.getMessage()); //This should never happen
            log.error("", ex);
        } catch (Exception e) {
            log.error("", e);
        } finally {
            try {
                // Closing the connection also releases any statement still open on it.
                conn.close();
            } catch (SQLException ex) {
                log.debug("<<<<Exception closing SQL connection>>>> " + ex.getMessage());
            }
        }

        return config;
    }

    @Override
    public void calculateRetentionHistogramsPerCamera(Map<InetAddress, Camera> ipToCameraMap)
    {
        // not supported
    }

    public List<CredentialDto> getAllCameraPassword(String serverHost) throws AuthenticationException, IOException{

        String auth = "default";
        String command = GET_ALL_CAMERA_PASSWORDS_COMMAND_NUMBER + "\n" + serverHost + "\n" + auth;
        // The path is relative to the working directory and includes the RA version, so it changes
        // with each installed version.
        String exeLoc = "..\\webapps\\ROOT##" + SharedUpdateUtils.readRAVersionNumber() + "\\WEB-INF\\classes\\MilestoneDriver.exe";
        log.debug("RA Version & exe location ---> " + SharedUpdateUtils.readRAVersionNumber() + exeLoc);
        List<CredentialDto> deviceCredentialDtos;
        // On a test system the driver is run from a fixed build path instead of the versioned
        // webapp folder.
        if (BasicConfig.isTestSystem()) {
            exeLoc = "C:\\src\\ElnotoAgents\\RecorderAgent\\target\\classes\\MilestoneDriver.exe";
        }
        try{
            log.debug("Check the value for command & auth -- "+ command+auth);
            String line = Executor.executeCommand(exeLoc,command);
            deviceCredentialDtos = regexForCameraAttributes(line);
        } catch (AuthenticationException | IOException e){
            log.error("Fail to get all passwords with Default credentials",e);

            if(configService.getVmsLogin() == null) {
                // With no VMS login configured, the default-auth failure is rethrown wrapped in
                // IOException. A failure of the basic retry below propagates to the caller.
                throw new IOException(e);
            }
            auth = "basic";
            String basicUsername = configService.getVmsLogin();
            String basicPass = configService.getVmsUnencryptedPass();
            command = GET_ALL_CAMERA_PASSWORDS_COMMAND_NUMBER + "\n" + serverHost + "\n" + auth + "\n" +basicUsername + "\n" + basicPass;

            String line = Executor.executeCommand(exeLoc, command);
            deviceCredentialDtos = regexForCameraAttributes(line);
        }
        return deviceCredentialDtos;
    }

    private List<CredentialDto> regexForCameraAttributes(String line) throws UnknownHostException{
        // The driver's first five output lines are skipped, not four: ".*" takes line one and
        // "(?:\n.*){4}" takes four more. For "a\nb\nc\nd\ne\n<ipaddress>…", group 1 starts at
        // "<ipaddress>". Output with fewer than five lines gives no match and an empty list.
        // Because of "\A" the outer loop runs at most once.
        String regex1 = "\\A.*(?:\\n.*){4}\\n?([\\s\\S]*)";
        // Each entry needs the three tags adjacent, with no whitespace between them, and each
        // value non-empty. An entry with an empty password is silently left out.
        String regex2 = "<ipaddress>(.+?)<\\/ipaddress><username>(.+?)<\\/username><password>(.+?)<\\/password>";

        String camAttributes = null;
        List<CredentialDto> deviceCredentialDtoArrayList = new ArrayList<>();
        Pattern outerPattern = Pattern.compile(regex1);
        Pattern cameraPattern = Pattern.compile(regex2);

        Matcher outerMatcher = outerPattern.matcher(line);

        while (outerMatcher.find()) {
            Matcher sectionMatcher = cameraPattern.matcher(outerMatcher.group(1));

            while (sectionMatcher.find()) {
                camAttributes = sectionMatcher.group();

                Matcher cameraMatcher = cameraPattern.matcher(camAttributes);
                if (cameraMatcher.find()) {
                    String ipAddress = cameraMatcher.group(1);

                    try {
                        DeviceCredentialDto deviceCredentialDto = DeviceCredentialDto.forCamera(InetAddressUtils.forString(ipAddress));
                        deviceCredentialDto.setUsername(cameraMatcher.group(2));
                        deviceCredentialDto.setPassword(cameraMatcher.group(3));
                        deviceCredentialDtoArrayList.add(deviceCredentialDto);
                    } catch (UnknownHostException e) {
                        log.error("Unknown Host " + ipAddress, e);
                    }
                }
            }
        }

        return deviceCredentialDtoArrayList;
    }

    public List<CredentialDto> changeCameraPassword(InetAddress cameraIP, String serverHost, String camPassword) throws AuthenticationException,IllegalArgumentException,IOException{

        String auth = "default";
        // The driver reads newline-separated fields: command number, server host and auth mode,
        // then the arguments. cameraIP is joined using InetAddress.toString, which gives the
        // "hostname/address" form.
        String command = CHANGE_CAMERA_COMMAND_NUMBER + "\n" + serverHost + "\n" + auth + "\n" + cameraIP + "\n" +camPassword;
        String exeLoc = "..\\webapps\\ROOT##" + SharedUpdateUtils.readRAVersionNumber() + "\\WEB-INF\\classes\\MilestoneDriver.exe";
        if (BasicConfig.isTestSystem()) {
            exeLoc = "C:\\rockon\\RecorderAgent\\target\\classes\\MilestoneDriver.exe";
        }

        try{
            Executor.executeCommand(exeLoc, command);
        } catch ( AuthenticationException | IllegalArgumentException | IOException e){
            log.error("Failure in changing camera password in VMS with Default Credentials"+e);
            if( configService.getVmsLogin() == null) {
                // Even without a basic login, the current credential list is returned. The change
                // failure is only logged.
                return getAllCameraPassword("localhost");
            }

            auth = "basic";
            String basicUsername = configService.getVmsLogin();
            String basicPass = configService.getVmsUnencryptedPass();
            // In basic mode the username and password come right after the auth mode and before
            // the camera arguments. The driver's field order depends on this.
            command = CHANGE_CAMERA_COMMAND_NUMBER+ "\n" + serverHost + "\n" + auth + "\n" +basicUsername + "\n" + basicPass + "\n" +cameraIP + "\n" + camPassword;

            try{
                Executor.executeCommand(exeLoc, command);
            }catch(AuthenticationException | IllegalArgumentException | IOException ex){
                log.error("Fail to change the password in VMS with Basic Credentials",ex);
            }
        }
        // The refreshed list is always read from localhost, whatever serverHost was. A failed
        // basic retry is logged, not thrown.
        return getAllCameraPassword("localhost");
    }

    public void toggleCameraRecording(String cameraIP, String serverHost,String cmd){

        String auth = "default";
        String command = TOGGLE_RECORDING_COMMAND_NUMBER + "\n" + serverHost + "\n" + auth + "\n" + cameraIP+ "\n" + cmd;
        String exeLoc = "..\\webapps\\ROOT##" + SharedUpdateUtils.readRAVersionNumber() + "\\WEB-INF\\classes\\MilestoneDriver.exe";

        try{
            Executor.executeCommand(exeLoc, command);
        }catch(AuthenticationException | IOException e){
            log.error("Fail to toggle recording with Default Credentials"+e);
            // Without a VMS login, the toggle gives up quietly after the default-auth failure.
            // Callers get no error.
            if( configService.getVmsLogin() == null) {
                return;
            }

            auth = "basic";
            KeyStore.PasswordProtection pass = null;
            Credential vmsCred = configService.getVmsCredentials();
            if(vmsCred == null){
                log.error("Vms Credentials not found");
                return;
            }
            pass = vmsCred.getProtectedPassword();
            // A missing protected password is sent as an empty string, not as "null".
            String password = (pass == null || pass.getPassword() == null) ? "" : new String(pass.getPassword());
            String username = vmsCred.getUsername();
            command = TOGGLE_RECORDING_COMMAND_NUMBER + "\n" + serverHost + "\n" + auth + "\n" + username + "\n" + password + "\n" + cameraIP + "\n" + cmd ;
            try{
                Executor.executeCommand(exeLoc, command);
            }catch (AuthenticationException | IOException ex){
                log.error("Fail to toggle recording with Vms Basic Credentials", ex);
            }
        }
    }



}
