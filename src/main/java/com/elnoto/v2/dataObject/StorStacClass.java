/*
 * Holds the collected inventory of one storage system, keyed by its IP as text, along with a
 * serial number and a ping result. Values are only stored and returned by reference, and no field
 * is derived from another. Most setters are synchronized on the instance, so they serialize with
 * one another. The getters and the setters for system data, IP and ping state take no lock.
 */
package com.elnoto.v2.dataObject;

import com.elnoto.v2.libraries.jsonobjects.StorStacNic;
import com.elnoto.v2.libraries.jsonobjects.SystemData;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacAlert;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDisk;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroupList;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacInitiator;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacRealm;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacSoftware;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolume;

import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;

public class StorStacClass {
	private static Logger log = Logger.getLogger(StorStacClass.class.getName());
	
	/**
	 * Kept as text so both setIdIp overloads leave the same kind of value; the InetAddress
	 * overload stores the numeric address text rather than a host name.
	 */
	private String idIp;
	
	private List<StorStacDisk> storStacDisks;
	/**
	 * Unlike the other collections this is a single wrapper object, not a List, so callers reach
	 * the groups through StorStacDiskGroupList.
	 */
	private StorStacDiskGroupList storStacDiskGroups;
	private List<StorStacInitiator> storStacInitiators;
	private List<StorStacAlert> storStacAlerts;
	private List<StorStacVolume> storStacVolumes;
	private List<StorStacRealm> storStacRealms;
	private StorStacSoftware storStacSoftware;
	private List<StorStacNic> networkUtilizationDevices;
	private SystemData systemData;
	private String serialNumber;
	
	/**
	 * Boxed, so it stays null until setPingable is called; a caller that unboxes getPingable()
	 * before then gets a NullPointerException.
	 */
	private Boolean pingable;
	
	public List<StorStacDisk> getStorStacDisks() {
		return storStacDisks;
	}
	/**
	 * Keeps the caller's list reference as is, so later changes the caller makes to that list show
	 * through the getter; every list setter here behaves the same way.
	 */
	public synchronized void setStorStacDisks(List<StorStacDisk> StorStacDisks) {
		this.storStacDisks = StorStacDisks;
	}
	public StorStacDiskGroupList getStorStacDiskGroups() {
		return storStacDiskGroups;
	}
	public synchronized void setStorStacDiskGroups(StorStacDiskGroupList StorStacDiskGroups) {
		this.storStacDiskGroups = StorStacDiskGroups;
	}
	public List<StorStacInitiator> getStorStacInitiators() {
		return storStacInitiators;
	}
	public synchronized void setStorStacInitiators(List<StorStacInitiator> StorStacInitiators) {
		this.storStacInitiators = StorStacInitiators;
	}
	public List<StorStacAlert> getStorStacAlerts() {
		return storStacAlerts;
	}
	public synchronized void setStorStacAlerts(List<StorStacAlert> StorStacAlerts) {
		this.storStacAlerts = StorStacAlerts;
	}
	public List<StorStacVolume> getStorStacVolumes() {
		return storStacVolumes;
	}
	public synchronized void setStorStacVolumes(List<StorStacVolume> StorStacVolumes) {
		this.storStacVolumes = StorStacVolumes;
	}
	public List<StorStacRealm> getStorStacRealms() {
		return storStacRealms;
	}
	public synchronized void setStorStacRealms(List<StorStacRealm> StorStacRealms) {
		this.storStacRealms = StorStacRealms;
	}
	public StorStacSoftware getStorStacSoftware() {
		return storStacSoftware;
	}
	public synchronized void setStorStacSoftware(StorStacSoftware StorStacSoftware) {
		this.storStacSoftware = StorStacSoftware;
	}
	public List<StorStacNic> getNetworkUtilizationDevices() {
		return networkUtilizationDevices;
	}
	public synchronized void setNetworkUtilizationDevices(List<StorStacNic> NetworkUtilizationDevices) {
		this.networkUtilizationDevices = NetworkUtilizationDevices;
	}
	public SystemData getSystemData() {
		return systemData;
	}
	public void setSystemData(SystemData systemData) {
		this.systemData = systemData;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public synchronized void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getIdIp() {
		return idIp;
	}
	/**
	 * getHostAddress yields the literal IP text with no name lookup; a null ip throws
	 * NullPointerException here.
	 */
	public void setIdIp(InetAddress ip) {
		this.idIp = ip.getHostAddress();
	}
	/**
	 * Stores the string unchecked, so any text, including null, becomes the id.
	 */
	public void setIdIp(String ip) {
		this.idIp = ip;
	}
	public Boolean getPingable() {
		return pingable;
	}
	public void setPingable(Boolean pingable) {
		this.pingable = pingable;
	}
	
	
}
