package com.elnoto.db.deviceconfig;

import com.j256.ormlite.dao.Dao;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Dao for retrieving devices on the system
 */
public interface DeviceConfigDao extends Dao<DeviceConfigDto, Long> {

	/**
	 * Retrieves all stored devices
	 * 
	 * @return all stored device configurations
	 */
	@Deprecated
	public List<DeviceConfigDto> getAllDevices() throws SQLException;
	
	/**
	 * Retrieves the devices on this Subnet given the class of type
	 * @param clazz -  of type (IoTDevice, MobotixCamera, AxisVideoCameras)
	 * @return the list of devices given the type
	 */
	public List<DeviceConfigDto> list(Class<? extends IPDevice> clazz) throws SQLException;
	
	/**
	 * Retrieves the devices on this Subnet given the class of type
	 * @param clazz -  of type (IoTDevice, MobotixCamera, AxisVideoCameras)
	 * @return the list of devices given the type
	 */
	public <T extends IPDevice> List<T> listDevices(Class<T> clazz);
	
	
	/**
	 * Retrieves the devices on this Subnet given the class of type
	 * @param clazz -  of type (IoTDevice, MobotixCamera, AxisVideoCameras)
	 * @return the map of devices given the type with the ipAddress being the key
	 */
	public <T extends IPDevice> Map<InetAddress, T> getDevices(Class<T> clazz);
	
	/**
	 * In DeviceConfigDaoImpl this matches only rows stored with class IoTDevice, so other device
	 * types at the same address are not returned.
	 */
	@Deprecated
	public DeviceConfigDto getDevice(InetAddress ipAddr) throws SQLException;
	
	@Deprecated
	public void insertOrUpdateDevice(DeviceConfigDto device) throws SQLException;
	
	@Deprecated
	public void insertDevice(DeviceConfigDto device) throws SQLException;
	
	@Deprecated
	public boolean updateDevice(DeviceConfigDto device) throws SQLException;
	
	/**
	 * In DeviceConfigDaoImpl this deletes only IoTDevice rows at the address.
	 */
	@Deprecated
	public void deleteDevice(InetAddress ipAddr) throws SQLException;
	
	/**
	 * Deletes every row whose address and class both match; deleting when nothing matches is not
	 * an error.
	 */
	public <T extends IPDevice> void delete(InetAddress ipAddress, Class<T> clazz) throws SQLException;
	
	/**
	 * Like the two-argument delete, but the stored port must also equal the given port.
	 */
	public <T extends IPDevice> void delete(InetAddress ipAddress, Integer port, Class<T> clazz) throws SQLException;
	
	@Deprecated
	public void vacuumDatabase() throws SQLException;
}
