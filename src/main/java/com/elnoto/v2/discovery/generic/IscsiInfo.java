package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.Iscsi;

import java.util.Collection;

/**
 * <p>
 * 	IscsiInfo is a class dedicated to providing the necessary iSCSI info we need
 *  for the tracking of Server-Dependency Relationships (when combined with several other classes.)
 *  This gets Iscsi targets and Iscsi sessions to determine whether the
 *  discovered host is using iSCSI storage.  
 * </p>
 *
 */
public abstract class IscsiInfo {
	
	/**
	 * @return	collection of targets that we are connected to. 
	 * 			null fails. Empty is success with no results.
	 */
	public abstract Collection<Iscsi> getIscsiList();
	
	/**
	 * @return	The list of sessions that are currently connected.
	 * 			null fails. Empty is success with no results.
	 */
	public abstract Collection<Iscsi> getSessions();
}
