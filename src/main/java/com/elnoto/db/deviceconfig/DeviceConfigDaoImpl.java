/*
 * Reads and changes device configuration rows through ORMLite's BaseDaoImpl, filtering on the
 * stored "class" column and, where given, "ip" and "port". The list methods turn rows into typed
 * IPDevice objects, either through the DTO's getAsDevice or through a reflected constructor taking
 * a DeviceConfigDto, and skip rows that fail to convert. The deprecated IP-only lookup and delete
 * are fixed to IoTDevice rows. The generic deletes build their filter with the private getWhere
 * helpers and hand it to a DeleteBuilder.
 */
package com.elnoto.db.deviceconfig;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Implementation of getting device configurations.
 */
@Default
@ApplicationScoped
public class DeviceConfigDaoImpl extends BaseDaoImpl<DeviceConfigDto, Long> implements DeviceConfigDao {
	
	@Inject
	private Logger log;
	
	/**
	 * Passes only the entity class and no connection source, unlike the injected constructor
	 * below.
	 */
	public DeviceConfigDaoImpl() throws SQLException {
		super(DeviceConfigDto.class);
	}
	
	@Inject
	public DeviceConfigDaoImpl(ConnectionSource connectionSource) throws SQLException {
		// Takes the table layout from the DTO's table config rather than from annotations alone.
		super(connectionSource, DeviceConfigDto.getDatabaseTableConfig());
	}

	
	@Deprecated
	@Override
	public List<DeviceConfigDto> getAllDevices() throws SQLException {
		return queryForAll();
	}
	

	@Override
	public List<DeviceConfigDto> list(Class<? extends IPDevice> clazz) throws SQLException {
		// Matches rows whose "class" value equals the given type.
		return queryForEq("class", clazz);
	}

	@Override
	public <T extends IPDevice> List<T> listDevices(Class<T> clazz) {
		List<T> results = new ArrayList<T>();
		try {
			// A SQLException here is logged and yields an empty list rather than propagating.
			List<DeviceConfigDto> dbDevices = queryForEq("class", clazz);
			
			for(DeviceConfigDto dto : dbDevices) {
				try {
					results.add(dto.getAsDevice(clazz));
				}catch(IllegalStateException ise) {
					log.warn("Failed to construct an instance of type=" + clazz + " for dto=" + dto, ise);
				}
			}	
		} catch (SQLException e) {
			log.error("Exception retrieving devices by class=" + clazz, e);
		}		
		
		return results;
	}
	
	@Override
	public <T extends IPDevice> Map<InetAddress,T> getDevices(Class<T> clazz) {
		Map<InetAddress,T> results = new HashMap<InetAddress,T>();
		
		try {
			// Looked up before querying: getConstructor finds only a public constructor, and if
			// none exists, the method logs and returns an empty map without touching the database.
			Constructor<T> constructor = clazz.getConstructor(DeviceConfigDto.class);
			
			List<DeviceConfigDto> dbDevices = queryForEq("class", clazz);
			
			for(DeviceConfigDto dto : dbDevices) {
				try {
					T instance = constructor.newInstance(dto);
					results.put(instance.getIpAddr(), instance);
				} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
					log.warn("Failed to construct an instance of type=" + clazz + " for dto=" + dto, e);
				}
			}
		} catch (NoSuchMethodException e) {
			log.error("Could not find a DeviceConfigDto constructor for class=" + clazz, e);
		} catch (SQLException e) {
			log.error("Exception retrieving devices by class=" + clazz, e);
		}
		
		return results;
	}

	@Override
	@Deprecated
	public DeviceConfigDto getDevice(InetAddress ipAddr) throws SQLException {
		// queryForFirst gives null when no IoTDevice row has this IP.
		return queryBuilder().where().eq("ip", ipAddr).and().eq("class", IoTDevice.class).queryForFirst();
	}
	
	private <T extends IPDevice> Where<DeviceConfigDto, Long> getWhere(InetAddress ipAddress, Class<T> clazz) throws SQLException {
		return queryBuilder().where().eq("ip", ipAddress).and().eq("class", clazz);
	}
	
	private <T extends IPDevice> Where<DeviceConfigDto, Long> getWhere(InetAddress ipAddress, Integer port, Class<T> clazz) throws SQLException {
		return queryBuilder().where().eq("ip", ipAddress).
				and().eq("port", port).
				and().eq("class", clazz);
	}


	@Override
	@Deprecated
	public void insertOrUpdateDevice(DeviceConfigDto connectionConfig) throws SQLException {
		createOrUpdate(connectionConfig);	
	}

	@Override
	@Deprecated
	public void insertDevice(DeviceConfigDto device) throws SQLException {
		create(device);		
	}

	@Override
	@Deprecated
	public boolean updateDevice(DeviceConfigDto device) throws SQLException {
		int updatedCount = update(device);
		// Reports whether at least one row changed; zero means no row matched the DTO's id.
		return updatedCount > 0;
	}

	@Override
	@Deprecated
	public void deleteDevice(InetAddress ipAddr) throws SQLException {
		DeleteBuilder<DeviceConfigDto, Long> db = deleteBuilder();
		// Removes every IoTDevice row at this IP, whatever its port.
		db.where().eq("ip", ipAddr).and().eq("class", IoTDevice.class);
		db.delete();
	}
	
	@Override
	public <T extends IPDevice> void delete(InetAddress ipAddr, Class<T> clazz) throws SQLException {
		DeleteBuilder<DeviceConfigDto, Long> db = deleteBuilder();
		
		// The filter from getWhere replaces any where clause on the new builder.
		db.setWhere(getWhere(ipAddr, clazz));
		db.delete();
	}

	@Override
	public <T extends IPDevice> void delete(InetAddress ipAddress, Integer port, Class<T> clazz) throws SQLException {
		DeleteBuilder<DeviceConfigDto, Long> db = deleteBuilder();
		
		db.setWhere(getWhere(ipAddress, port, clazz));
		db.delete();
		
	}

	@Deprecated
	@Override
	public void vacuumDatabase() throws SQLException {
		// Sends the database's VACUUM command as raw SQL with no arguments.
		executeRawNoArgs("VACUUM");
	}
	

}
