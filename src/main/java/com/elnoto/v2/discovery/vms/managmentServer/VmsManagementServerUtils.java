/*
 * Converts query results, camera maps and Dms objects to and from JSON with Gson, and caches query
 * results as JSON under a key through the injected ConfigDao. Serializers return "" for null or
 * empty input and deserializers return null for null or empty strings, so an empty list written
 * out reads back as null, not as an empty list.
 */
package com.elnoto.v2.discovery.vms.managmentServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnoto.db.config.ConfigDao;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class VmsManagementServerUtils {

	private static Logger log = Logger.getLogger(VmsManagementServerUtils.class.getName()) ;
	
	@Inject private ConfigDao configDao ;
	
	public static List<HashMap<String,String>> convertStringToResultSet(String resultSetString) {
		if (resultSetString==null || resultSetString.isEmpty())
			return null ;
		Gson gson = new Gson();
		// The TypeToken subclass keeps the generic types at runtime, so Gson builds a list of
		// string maps instead of raw maps.
		Type typeOfHashMap = new TypeToken<List<HashMap<String, String>>>(){}.getType();
		List<HashMap<String, String>> resultSet = gson.fromJson(resultSetString, typeOfHashMap);			
		return resultSet ;
	}

	public static String convertResultSetToString(List<HashMap<String, String>> resultSet) {
		if (resultSet==null || resultSet.isEmpty())
			return "" ;
		String resultString = GsonUtils.getBasicGson().toJson(resultSet);				
		return resultString ;
	}

	public static String convertIpToCameraToString(Map<InetAddress, Camera> resultSet) {
		if (resultSet==null || resultSet.isEmpty())
			return "" ;
		String resultString = GsonUtils.getBasicGson().toJson(resultSet);				
		return resultString ;
	}

	public static Map<InetAddress, Camera> convertStringToIpToCamera(String resultSetString) {
		if (resultSetString==null || resultSetString.isEmpty())
			return null ;
		// Uses the same basic Gson as convertIpToCameraToString, so the InetAddress keys are read
		// with the settings they were written with.
		Type typeOfHashMap = new TypeToken<Map<InetAddress, Camera>>(){}.getType();
		Map<InetAddress, Camera> resultSet = GsonUtils.getBasicGson().fromJson(resultSetString, typeOfHashMap);			
		return resultSet ;
	}
	
	public static String convertDmsToString(Dms dms) {
		if (dms != null) {
			String resultString = GsonUtils.getBasicGson().toJson(dms);				
			return resultString ;
		}
		return "" ;
	}

	public static Dms convertStringToDms(String dms) {
		if (dms == null || dms.isEmpty())
			return null ;
		Type typeOfHashMap = new TypeToken<Dms>(){}.getType();
		Gson gson = new Gson();
		Dms resultSet = gson.fromJson(dms, typeOfHashMap);			
		return resultSet ;
	}

	/**
	 * A database error or a missing key is swallowed and yields null, the same result as a stored
	 * empty string, so callers cannot tell a miss from a failure.
	 */
	public List<HashMap<String, String>> getCachedQuery(String DB_KEY) {
		try {
			String queryString;
			queryString = configDao.getValueByKey(DB_KEY);
			return VmsManagementServerUtils.convertStringToResultSet(queryString);
		} catch (SQLException e) {
			
		} catch (ConfigDao.ValueNotInDBException e) {
				
		}
		return null ;
	}

	/**
	 * Null or empty results are not stored, which leaves any earlier value under DB_KEY in place;
	 * a failed write is swallowed.
	 */
	public void setCachedQuery(List<HashMap<String,String>>  queryResult, String DB_KEY) {
		if (queryResult==null || queryResult.isEmpty())
			return ; 
		Gson gson = new Gson();
		try {
			configDao.addOrUpdateKeyValue(DB_KEY, gson.toJson(queryResult));
		} catch (SQLException e) {
			
		}
	}

}
