package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;

import java.util.List;
import java.util.Set;

public abstract class NetstatInfo {

	/**
	 * Protocol labels for netstat entries.
	 */
	public static final String TCP = "TCP";
	public static final String UDP = "UDP";
	
	/**
	 * This method gets the TCP Stats (outbound connections that have syn-sent) and 
	 * returns to the caller.
	 */
	public abstract Set<HostState> getTCPStats();
	
	/**
	 * This method gets netstat info. Returns a list of NetstatItems.
	 * @return List<NetstatItems> - netstat information
	 */
	public abstract List<NetstatItem> getNetstatInfo();
}
