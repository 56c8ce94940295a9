/*
 * Finds a CrossFire access control install on Windows and reports on it. It locates the install
 * folder from the CrossFire service's executable path and reads the driver executable's file
 * version into the product config. It also lists the product's Windows services and loads
 * controllers, with their doors, outputs, inputs, readers and boards, from the SWHSystem SQL
 * Server database. getDeviceDataFromDms merges those rows into the caller's map keyed by
 * controller IP, making a device for each new address and one sensor per child row. The services
 * and the database connection come from injected fields, so an instance built with new instead of
 * by the container has them null.
 */
package com.elnoto.v2.discovery.devicemanagement.acms;

import com.sun.jna.platform.win32.Win32Exception;
import com.elnoto.annotation.dms.ACMS;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.ACSensor;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.DatabaseConnectionService;
import com.elnoto.v2.libraries.utils.ServiceService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The install check names the same two services as serviceNames, so a change to one list should be
 * made in the other as well, or detection and service reporting will disagree.
 */
@IsInstalled (strategyClass=ServiceInstallStrategy.class, services = {@Service(name = "CrossFire"), @Service(name = "CrossFireServerComponentFramework")})
@Windows
@ACMS
@Default
@Dependent
public class CrossFireACInfo extends AcmsClass {

    // Shared by the instance methods; getInstallDirectoryLocation makes its own logger instead.
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(CrossFireACInfo.class.getName());

	// Always looked up and returned by getDmsServices, whatever their state.
	private static final String[] serviceNames = {"CrossFire", "CrossFireServerComponentFramework"};
	// Added to the service list only when the lookup reports a state other than NOT INSTALLED.
	private static final String[] nonGuaranteedServiceNames = {"stunnel"};
	// Passed as the critical list to both service lookups, so stunnel is marked critical whenever
	// it is reported.
	private static final String[] critServiceNames = {"CrossFire", "stunnel"};
	// The two entries differ only in the letter case of iStar, and both are returned by
	// getConnectionProcessNames.
	private static final String[] accessControlProcessNames = {"SoftwareHouse.NextGen.iStar_DriverService.exe", "SoftwareHouse.NextGen.iSTAR_DriverService.exe"};
	// Appended to the install folder to find the executable whose file version becomes the product
	// version; it is the same name as the first connection process.
	private static final String DETECTION_PROC_NAME = "SoftwareHouse.NextGen.iStar_DriverService.exe";
	// The service whose executable path is used to locate the install folder.
	private static final String DETECTION_SERVICE_NAME = "CrossFire";
	// Returned by getAgentDmsName.
	private static final String agentDmsName = "CrossFireACInfo";
	

	@Inject
	private RAConfigService configService;

	@Inject
	private ServiceService serviceService;

	// The field has the same name as its type, so the getSQLServerConnection call below resolves
	// to this injected instance, not to a static method.
	@Inject
	private DatabaseConnectionService DatabaseConnectionService;

	/* (non-Javadoc)
	 * @see com.elnoto.v2.discovery.managment.AcmsClass#getAgentDmsName()
	 */
	@Override
	protected String getAgentDmsName() {
		return agentDmsName;
	}

	/* (non-Javadoc)
	 * @see com.elnoto.v2.discovery.managment.AcmsClass#getDmsConfig()
	 */
	@Override
	public DmsConfigItem getDmsConfig() {
		// The product name is always set; the version is set only when both the install folder and
		// the executable are found.
		DmsConfigItem config = new DmsConfigItem();
		config.setProductName("CrossFire AC");
		
		String installLocation = getInstallDirectoryLocation();
		if (installLocation != null) {
		    // Relies on getInstallDirectoryLocation ending the path with a backslash, so C:\CF\
		    // becomes C:\CF\ followed by the executable name.
		    String mainExeLocation = installLocation + DETECTION_PROC_NAME;
            // If the file is missing, the config is still returned, without a version.
            if (new File(mainExeLocation).exists()) {
                log.info("Version of " + mainExeLocation + " is " + FileSystemUtils.getFileVersion(mainExeLocation));
                config.setProductVersion(FileSystemUtils.getFileVersion(mainExeLocation));
            }
		}
		return config;
	}
	
	/**
	 * Finds the install directory from the executable path of the CrossFire service.
	 * Returns the directory with a trailing backslash, or null if it cannot be found.
	 */
	public String getInstallDirectoryLocation() {
        // A new logger is made on every call, named after this method.
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("CrossFireACInfo.getInstallDirectoryLocation");
	    String installLocation = null;
	    
	    String serviceExeLocation = null;
        try {
            // If the lookup throws, serviceExeLocation stays null and the method returns null.
            serviceExeLocation = serviceService.getExecutablePathFromServiceName(DETECTION_SERVICE_NAME);
        } catch (Win32Exception e) {
            logger.error("Odd, the service exe thing didnt work");
        }
        
		if (serviceExeLocation != null) {
            // Trims one element from the end of the service executable path to get the folder that
            // holds it.
            installLocation = FileSystemUtils.removeNumberOfFilepathEnd(serviceExeLocation, 1);
            logger.info("Base Install Location From Service = " + installLocation, false);
		}
		// Example: a trimmed path C:\CF becomes C:\CF\, which lets getDmsConfig join the file name
		// without a separator.
		if ((installLocation != null) && !(installLocation.endsWith("\\"))) {
		    installLocation += "\\";
		}
        return installLocation;
	}

	/* (non-Javadoc)
	 * @see com.elnoto.v2.discovery.managment.AcmsClass#getDmsServices()
	 */
	@Override
	public List<WindowsServiceItem> getDmsServices() {
        // This list gets items added to it below, so the lookup must return a list that can be
        // changed.
        List<WindowsServiceItem> services = getDmsServicesByName(serviceNames, critServiceNames);
        // If non-guaranteed services are not installed, don't add them to the services
        List<WindowsServiceItem> nonGuaranteedServices = getDmsServicesByName(nonGuaranteedServiceNames, critServiceNames);
        // A null result is tolerated here, but a null from the first lookup is not.
        if (nonGuaranteedServices != null) {
            for (WindowsServiceItem serv : nonGuaranteedServices) {
                // Only the exact string NOT INSTALLED is filtered out; the kept items go after the
                // guaranteed services.
                if (!serv.getServiceState().equals("NOT INSTALLED")) {
                    services.add(serv);
                }
            }
        }
		return services;
	}

	/* (non-Javadoc)
	 * @see com.elnoto.v2.discovery.managment.AcmsClass#getConnectionProcessNames()
	 */
	@Override
	public String[] getConnectionProcessNames() {
		// Returns the static array itself, so a caller that writes into it changes what later
		// calls see.
		return accessControlProcessNames;
	}
	
	// Joins each controller to its doors by ParentID. It has no door enabled column, so door
	// sensors never get an enabled value. The aliases here are the column names read in the loop.
	private static final String DOOR_QUERY = "Select Door.ObjectID, IStarController.IPAddress, UPPER(MACAddress) as MacAddr, Enabled as ControllerEnabled, FirmwareVersionStatus, IStarController.Name as ControllerName, Door.name as DoorName from Access.iStarController JOIN Access.Door ON IStarController.ObjectID = Door.ParentID"; 
	// Same join for outputs, adding each output's own Enabled flag as OutputEnabled.
	private static final String OUTPUT_QUERY = "Select Output.ObjectID, IStarController.IPAddress, UPPER(MACAddress) as MacAddr, IStarController.Enabled as ControllerEnabled,  Output.Enabled as OutputEnabled, FirmwareVersionStatus, IStarController.Name as ControllerName, Output.name as OutputName from Access.iStarController JOIN Access.Output ON IStarController.ObjectID = Output.ParentID"; 
	// Same join for inputs, adding InputEnabled.
	private static final String INPUT_QUERY = "Select Input.ObjectID, IStarController.IPAddress, UPPER(MACAddress) as MacAddr, IStarController.Enabled as ControllerEnabled,  Input.Enabled as InputEnabled, FirmwareVersionStatus, IStarController.Name as ControllerName, Input.name as InputName from Access.IStarController JOIN Access.Input ON IStarController.ObjectID = Input.ParentID";
	// Same join for readers, adding ReaderEnabled.
	private static final String READER_QUERY = "Select Reader.ObjectID, IStarController.IPAddress, UPPER(IStarController.MACAddress) as MacAddr,  IStarController.Enabled as ControllerEnabled, Reader.Enabled as ReaderEnabled, IStarController.FirmwareVersionStatus,  IStarController.Name as ControllerName, Reader.name as ReaderName from Access.IStarController JOIN Access.Reader ON IStarController.ObjectID = Reader.ParentID";
	// Same join for boards. It has no board enabled column, so board sensors get no enabled value.
	private static final String ISTARBOARD_QUERY = "Select iStarBoard.ObjectID, IStarController.IPAddress, UPPER(IStarController.MACAddress) as MacAddr,  IStarController.Enabled as ControllerEnabled, IStarController.FirmwareVersionStatus,  IStarController.Name as ControllerName, iStarBoard.name as iStarBoardName from Access.IStarController JOIN Access.iStarBoard ON IStarController.ObjectID = iStarBoard.ParentID";
	
	/* (non-Javadoc)
	 * @see com.elnoto.v2.discovery.managment.AcmsClass#getDeviceDataFromDms(java.util.Map)
	 */
    @Override
    public Map<InetAddress, AccessControlDevice> getDeviceDataFromDms(Map<InetAddress, AccessControlDevice> ipToDeviceMap) {
        Connection conn = null;
        try {
            // Only the last argument, SWHSystem, is non-null; the four nulls are passed through as
            // given.
            conn = DatabaseConnectionService.getSQLServerConnection(null, null, null, null, "SWHSystem");
        } catch (IllegalStateException e) {
            log.warn("Exception in connecting to the db", e);
            // Only IllegalStateException is handled here; it returns the caller's map unchanged.
            // Any other exception from the connection call leaves the method.
            return ipToDeviceMap;
        }

        try {
            // One statement and result set variable pair is reused by all five query blocks in
            // turn, and each block closes its own pair in its finally.
            Statement stmt = null;
            ResultSet rs = null;
            try {

                // Get the Door information
                try {
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(DOOR_QUERY);

                    // Each row is one child object of a controller; the controller's fields are
                    // copied onto the device and the child becomes a sensor.
                    while (rs.next()) { // For each row in table
                        String objectID = rs.getString("ObjectID");
                        String ipAddr = rs.getString("IPAddress");
                        String macAddr = rs.getString("MacAddr");
                        Boolean controllerEnabled = null;
                        try {
                            // Only a stored 1 gives true. Under JDBC a SQL NULL reads as 0, so it
                            // gives false; the value stays null only when getInt throws.
                            controllerEnabled = (1 == rs.getInt("ControllerEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        String firmwareVer = rs.getString("FirmwareVersionStatus");
                        String controllerName = rs.getString("ControllerName");

                        AccessControlDevice acDev = null;
                        InetAddress ipAddress = null;
                        try {
                            // If parsing fails, ipAddress stays null and the lookup and insert
                            // below use null as the key. All such rows, from every query, then
                            // share that one entry, if the map allows a null key.
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);   
                        }
                        
                        // Merges into an existing device, so a controller already in the map, from
                        // the caller or an earlier query, keeps its sensors and gains more.
                        if(ipToDeviceMap.containsKey(ipAddress)) {
                            acDev = ipToDeviceMap.get(ipAddress);
                        } else {
                            acDev = new AccessControlDevice(ipAddress);
                            ipToDeviceMap.put(ipAddress, acDev);
                        }
                        
                        // Right pad the macAddr string until it is 12 digits
                        macAddr = StringUtils.rightPad(macAddr, 12, "0");
                        // Every row rewrites the controller fields, so the values from the last
                        // row seen for that address, across all five queries, are the ones kept.
                        acDev.setMacAddr(macAddr);
                        acDev.setFirmwareVersion(firmwareVer);
                        acDev.setName(controllerName);
                        acDev.setEnabled(controllerEnabled);
                        
                        // Adding an empty string turns a null ObjectID into the text null. The
                        // sensor is keyed by the child object's ID, so a repeated ID returns the
                        // sensor already on the device.
                        ACSensor reader = acDev.getOrAddACSensor(new ACSensor(objectID + ""));
                        reader.setName(rs.getString("DoorName"));
                        reader.setType("DOOR");
                        // Tags the sensor with this DMS's reference, so it can be traced to this
                        // source.
                        reader.addRefIdentifier(this.getDmsRef());
                    }
                } catch (Exception e) {
                    // An exception ends the rest of this query's rows only; the rows already
                    // merged stay, and the next query still runs.
                    log.error("crossfire ac info", e);;
                } finally {

                    try {
                        // Each close has its own try, so a null statement after a failed
                        // createStatement, or a close error, does not skip the other close or the
                        // later queries.
                        stmt.close();
                    } catch (Exception e) {
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }

                // Get the Output information
                try {
                    // Runs on the same connection as the door query; the door block's finally has
                    // already closed the previous statement.
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(OUTPUT_QUERY);

                    while (rs.next()) { // For each row in table
                        String objectID = rs.getString("ObjectID");
                        String ipAddr = rs.getString("IPAddress");
                        String macAddr = rs.getString("MacAddr");
                        Boolean controllerEnabled = null;
                        try {
                            controllerEnabled = (1 == rs.getInt("ControllerEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        // Read the same way as the controller flag: 1 is true, NULL or 0 is false,
                        // and the value stays null only if getInt throws.
                        Boolean outputEnabled = null;
                        try {
                            outputEnabled = (1 == rs.getInt("OutputEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        String firmwareVer = rs.getString("FirmwareVersionStatus");
                        String controllerName = rs.getString("ControllerName");
                        String outputName = rs.getString("OutputName");

                        AccessControlDevice acDev = null;
                        InetAddress ipAddress = null;
                        try {
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);
                        }
                        
                        if(ipToDeviceMap.containsKey(ipAddress)) {
                            acDev = ipToDeviceMap.get(ipAddress);
                        } else {
                            acDev = new AccessControlDevice(ipAddress);
                            ipToDeviceMap.put(ipAddress, acDev);
                        }
                        
                        try {
                            // Only in this block is a MAC format error caught per row, so the row
                            // goes on to set its firmware, name and sensor. In the other blocks
                            // the same error ends that query's loop.
                            macAddr = StringUtils.rightPad(macAddr, 12, "0");
                            acDev.setMacAddr(macAddr);
                        } catch (MacAddress.InvalidMacAddressFormat e) {
                            log.warn("Exception in setting mac address", e);
                        }
                        acDev.setFirmwareVersion(firmwareVer);
                        acDev.setName(controllerName);
                        acDev.setEnabled(controllerEnabled);
                        
                        ACSensor reader = acDev.getOrAddACSensor(new ACSensor(objectID + ""));
                        reader.setName(outputName);
                        reader.setType("OUTPUT");
                        // Unlike the controller flag, this is stored on the sensor itself.
                        reader.setEnabled(outputEnabled);
                        reader.addRefIdentifier(this.getDmsRef());
                    }
                } catch (Exception e) {
                    log.error("output exception", e);
                } finally {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }

                // Get the Input information
                try {
                    // The input block follows the output pattern, with the sensor type INPUT and
                    // its own enabled flag.
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(INPUT_QUERY);

                    while (rs.next()) { // For each row in table
                        String objectID = rs.getString("ObjectID");
                        String ipAddr = rs.getString("IPAddress");
                        String macAddr = rs.getString("MacAddr");
                        Boolean controllerEnabled = null;
                        try {
                            controllerEnabled = (1 == rs.getInt("ControllerEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        Boolean inputEnabled = null;
                        try {
                            // A missing InputEnabled column leaves the sensor's flag null instead
                            // of failing the row.
                            inputEnabled = (1 == rs.getInt("InputEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        String firmwareVer = rs.getString("FirmwareVersionStatus");
                        String controllerName = rs.getString("ControllerName");
                        String inputName = rs.getString("InputName");

                        AccessControlDevice acDev = null;
                        InetAddress ipAddress = null;
                        try {
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);
                        }
                        
                        if(ipToDeviceMap.containsKey(ipAddress)) {
                            acDev = ipToDeviceMap.get(ipAddress);
                        } else {
                            acDev = new AccessControlDevice(ipAddress);
                            ipToDeviceMap.put(ipAddress, acDev);
                        }
                        
                        // Right pad the macAddr string until it is 12 digits
                        macAddr = StringUtils.rightPad(macAddr, 12, "0");
                        acDev.setMacAddr(macAddr);
                        acDev.setFirmwareVersion(firmwareVer);
                        acDev.setName(controllerName);
                        acDev.setEnabled(controllerEnabled);
                        
                        ACSensor reader = acDev.getOrAddACSensor(new ACSensor(objectID + ""));
                        reader.setName(inputName);
                        reader.setType("INPUT");
                        reader.setEnabled(inputEnabled);
                        reader.addRefIdentifier(this.getDmsRef());
                    }
                } catch (Exception e) {
                    log.error("input exception", e);
                } finally {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }

                // Get the Reader information
                try {
                    // The reader block follows the same pattern, with the type READER.
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(READER_QUERY);

                    while (rs.next()) { // For each row in table
                        String objectID = rs.getString("ObjectID");
                        String ipAddr = rs.getString("IPAddress");
                        String macAddr = rs.getString("MacAddr");
                        Boolean controllerEnabled = null;
                        try {
                            controllerEnabled = (1 == rs.getInt("ControllerEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        Boolean readerEnabled = null;
                        try {
                            readerEnabled = (1 == rs.getInt("ReaderEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        String firmwareVer = rs.getString("FirmwareVersionStatus");
                        String controllerName = rs.getString("ControllerName");
                        String readerName = rs.getString("ReaderName");

                        AccessControlDevice acDev = null;
                        InetAddress ipAddress = null;
                        try {
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);                            
                        }
                        if(ipToDeviceMap.containsKey(ipAddress)) {
                            acDev = ipToDeviceMap.get(ipAddress);
                        } else {
                            acDev = new AccessControlDevice(ipAddress);
                            ipToDeviceMap.put(ipAddress, acDev);
                        }
                        
                        // Right pad the macAddr string until it is 12 digits
                        macAddr = StringUtils.rightPad(macAddr, 12, "0");
                        acDev.setMacAddr(macAddr);
                        acDev.setFirmwareVersion(firmwareVer);
                        acDev.setName(controllerName);
                        acDev.setEnabled(controllerEnabled);
                        
                        // The sensor type is the only thing that marks which query a sensor came
                        // from, since every block builds an ACSensor from the child ObjectID.
                        ACSensor reader = acDev.getOrAddACSensor(new ACSensor(objectID + ""));
                        reader.setName(readerName);
                        reader.setType("READER");
                        reader.setEnabled(readerEnabled);
                        reader.addRefIdentifier(this.getDmsRef());
                    }
                } catch (Exception e) {
                    log.error("reader exception", e);
                } finally {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }

                // Get the Board information
                try {
                    // The last query. Boards, like doors, carry only the controller's enabled
                    // flag.
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(ISTARBOARD_QUERY);

                    while (rs.next()) { // For each row in table
                        String objectID = rs.getString("ObjectID");
                        String ipAddr = rs.getString("IPAddress");
                        String macAddr = rs.getString("MacAddr");
                        Boolean controllerEnabled = null;
                        try {
                            controllerEnabled = (1 == rs.getInt("ControllerEnabled"));
                        } catch (SQLException e) {
                            //do nothing
                        }
                        String firmwareVer = rs.getString("FirmwareVersionStatus");
                        String controllerName = rs.getString("ControllerName");
                        // The board name is the only child column read apart from ObjectID.
                        String iStarBoardName = rs.getString("iStarBoardName");
                        
                        AccessControlDevice acDev = null;
                        InetAddress ipAddress = null;
                        try {
                            ipAddress = InetAddressUtils.forString(ipAddr);
                        } catch (UnknownHostException e) {
                            log.warn("Could not get ipAddress for " + ipAddr);                            
                        }
                        if(ipToDeviceMap.containsKey(ipAddress)) {
                            acDev = ipToDeviceMap.get(ipAddress);
                        } else {
                            acDev = new AccessControlDevice(ipAddress);
                            ipToDeviceMap.put(ipAddress, acDev);
                        }
                        // Right pad the macAddr string until it is 12 digits
                        macAddr = StringUtils.rightPad(macAddr, 12, "0");
                        acDev.setMacAddr(macAddr);
                        acDev.setFirmwareVersion(firmwareVer);
                        acDev.setName(controllerName);
                        acDev.setEnabled(controllerEnabled);
                        
                        ACSensor reader = acDev.getOrAddACSensor(new ACSensor(objectID + ""));
                        reader.setName(iStarBoardName);
                        reader.setType("BOARD");
                        reader.addRefIdentifier(this.getDmsRef());
                    }
                } catch (Exception e) {
                    log.error("istarboard exception", e);
                } finally {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // Catches whatever escapes the per-query blocks, so the connection close below is
                // still reached through the outer finally.
                log.error("Error running queries", e);
            }
        } finally {
            try {
                // Runs even when queries fail, so the connection is given back on every path past
                // a successful connect; a close error is ignored.
                conn.close();
            } catch (Exception e) {
            }
        }

        // Returns the same map instance the caller passed in, now holding the merged devices.
        return ipToDeviceMap;
    }
}
