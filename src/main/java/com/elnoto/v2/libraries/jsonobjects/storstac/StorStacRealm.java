/*
 * Collects the appliance-wide facts of the storage appliance as public fields: identity, state,
 * counts, capacity, management and network addresses, time settings and its initiators. Counts are
 * Integer while replications and space are Long. Alerts is text here, while the disk group and
 * volume classes hold it as a long.
 */
package com.elnoto.v2.libraries.jsonobjects.storstac;

import java.util.List;

/**
 * The realm (the appliance as a whole) of a StorStac appliance: counts, space in the appliance's
 * units, network settings and the initiators it knows. Counts and space are null when unset.
 */
@SuppressWarnings("PublicField")
public class StorStacRealm {
	public String Realm;
	public String State;
	public String Alerts;
	public Integer Controllers;
	public Integer Enclosures;
	public Integer Disks;
	public Integer Volumes;
	public Integer Initiators;
	public Long Replications;
	public Long TotalDiskSpace;
	public Long FreeDiskSpace;
	public Long AllocatedAvailable;
	public Long AllocatedInUse;
	public String MgmtSSL;
	public String MgmtIP;
	public String MgmtMask;
	public String IscsiTargetIp;
	public String IscsiTargetMask;
	public String DefaultGateway;
	public String IsnsIp;
	public String IsnsEnabled;
	public String SystemTime;
	public String ManagementVolumeLocation;
	public Integer RequestedSpareDisks;
	public Integer AvailableSpareDisks;
	public Integer AvailableDisks;
	public String realmIdentifier;
	public String Video;
	public String InitRebuildSpeed;
	public String TwoDiskFaultTolerant;
	public String DhcpSubnet;
	public String DhcpSubnetMask;
	public String CliAccess;
	public String MirrorReadPolicy;
	public Integer ConnectedCLIUsers;
	public String BalancingMethod;
	public String Model;
	public String DNS1;
	public String DNS2;
	public String IpDomain;
	public String MailRelay;
	public String RealmTimeSource;
	public String RealmTimeZone;
	/**
	 * Null until assigned; no empty list is created.
	 */
	public List<StorStacRealmInitiator> initiators;
}
