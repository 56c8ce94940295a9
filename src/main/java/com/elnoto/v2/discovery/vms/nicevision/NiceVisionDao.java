/*
 * Stores and reads the NiceVision management and recorder IP addresses as key/value entries
 * through the injected ConfigDao. Writes turn SQL failures into the checked SettingIPFailed, whose
 * message names the key and the value. Reads log any exception and return null.
 */
package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.db.config.ConfigDao;

import java.sql.SQLException;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Dependent
public class NiceVisionDao
{
	private static Logger log = Logger.getLogger(NiceVisionDao.class.getName());
	
	/**
	 * Thrown by the setters, carrying "key : ip" as its message.
	 */
	public static class SettingIPFailed extends Exception
	{
		public SettingIPFailed() {}
		public SettingIPFailed(String s) { super(s); }
	}
	
	public static String NICEVISION_MANAGEMENT_IP = "NICEVISION_MANAGEMENT_IP";
	public static String NICEVISION_RECORDER_IP = "NICEVISION_RECORDER_IP";
	
	@Inject
	private ConfigDao dao;
	
	public void setManagementAndRecorderIPs(
			final String managementIP,
			final String recorderIP)
		throws SettingIPFailed
	{
		// The management IP is written first; if that write fails, the exception propagates and
		// the recorder IP is never written.
		setManagementIP(managementIP);
		setRecorderIP(recorderIP);
	}
	public void setManagementIP(final String ip) throws SettingIPFailed
	{
		try { dao.addOrUpdateKeyValue(NICEVISION_MANAGEMENT_IP, ip); }
		catch (SQLException e) {
			log.error("", e);
			throw new SettingIPFailed(NICEVISION_MANAGEMENT_IP + " : " + ip); }
	}
	public void setRecorderIP(final String ip) throws SettingIPFailed
	{
		try { dao.addOrUpdateKeyValue(NICEVISION_RECORDER_IP, ip); }
		catch (SQLException e) {
			log.error("", e);
			throw new SettingIPFailed(NICEVISION_RECORDER_IP + " : " + ip); }
	}
	
	public String getManagementIP() {
		// Null covers any failure of the lookup, so callers cannot tell a failed read from a
		// missing value by the result alone.
		try { return dao.getValueByKey(NICEVISION_MANAGEMENT_IP); } 
		catch(Exception e) { log.error("", e); return null; }
	}
	public String getRecorderIP() {
		try { return dao.getValueByKey(NICEVISION_RECORDER_IP); } 
		catch(Exception e) { log.error("", e); return null; }
	}

}
