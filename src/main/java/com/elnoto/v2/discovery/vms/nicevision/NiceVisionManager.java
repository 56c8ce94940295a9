/*
 * Base for NiceVision database access. It defines a camera inventory query whose server-IP filter
 * holds a placeholder, and leaves connection setup and query execution to subclasses.
 * getCamerasString runs the subclass query for one server IP and turns the row maps into a string
 * through VmsManagementServerUtils.
 */
package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.libraries.utils.ValidationUtils;
import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;

import java.util.HashMap;
import java.util.List;

public abstract class NiceVisionManager
{
	/**
	 * Marker text that subclasses replace with the real server IP before running
	 * BIG_CAMERA_SQL_QUERY.
	 */
	protected static final String IP_PLACEHOLDER = "-----";
	
	/**
	 * Collects one row per camera from VISION_DB, joining device, IP, type, server, vendor and
	 * model tables. Left joins keep devices that lack vendor or model rows. The where clause keeps
	 * only devices with an IP address whose server IP equals the placeholder, so results are
	 * limited to the server being asked about.
	 */
	protected static final String BIG_CAMERA_SQL_QUERY = "" + 
		    "select distinct " +
		    "\tdeviceInfo.DeviceID as cameraID, " +
		    "\tdeviceInfo.DeviceName as cameraName, " +
		    "\tdeviceIPInfo.IPAddress as ipAddress, " +
		    "\tdeviceIPInfo.MACAddress as macAddress, " +
		    "\tdeviceIPInfo.DeviceFW as firmwareVersion, " +
		    "\tvendorInfo.VendorName as manufacturer, " +
		    "\tmodelInfo.ModelName as model, " +
		    "\tserverInfo.IPAddress as serverIPAddress, " +
		    "\tserverInfo.ServerName as serverName, " +
		    "\tserverInfo.Version as serverVMSVersion " +
		    "from " +
		    "VISION_DB.dbo.T_DEVICE_INFO as deviceInfo " +
		    "left join VISION_DB.dbo.T_DEVICE_IP_INFO as deviceIPInfo on deviceIPInfo.DeviceID = deviceInfo.DeviceID " +
		    "left join VISION_DB.dbo.T_DEVICE_TYPES as deviceTypes on deviceTypes.DeviceTypeID = deviceInfo.DeviceTypeID " +
		    "left join VISION_DB.dbo.T_SERVER_INFO as serverInfo on serverInfo.ServerID = deviceInfo.ServerID " +
		    "left join VISION_DB.dbo.T_DEVICE_TYPES_IP as deviceTypesIP on deviceTypesIP.DeviceTypeID = deviceInfo.DeviceTypeID " +
		    "left join VISION_DB.dbo.T_VENDOR_INFO as vendorInfo on vendorInfo.VendorID = deviceTypesIP.VendorID " +
		    "left join VISION_DB.dbo.T_MODEL_INFO as modelInfo on modelInfo.VendorID = deviceTypesIP.VendorID and modelInfo.ModelID = deviceTypesIP.ModelID " +
		    "where deviceIPInfo.IPAddress is not null and serverInfo.IPAddress " + "= '-----' ";

	public abstract boolean initConnection(String instanceName, String uri);

	public String getCamerasString(String ip) {
		// The subclass result is passed straight on; NiceVisionTcpSql returns null instead of an
		// empty list when no rows match.
		return VmsManagementServerUtils.convertResultSetToString(runCamGrabQuery(ip));
	}
	protected abstract List<HashMap<String, String>> runCamGrabQuery(final String ip);
	
    protected static boolean validateURI(final String uri) {
    	return ValidationUtils.validateURI(uri);
    }

}
