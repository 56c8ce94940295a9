/*
 * Runs the realm listing over a CLI session and builds realm records, each carrying the initiators
 * listed under it. Output is read in three-line groups: a header line, a value line, and a skipped
 * third line. A header containing Realm starts a new realm. A header containing InitiatorName adds
 * an initiator to the realm built most recently, so row order decides which realm an initiator
 * belongs to. An exception ends the scan and is logged, and the realms collected so far are
 * returned.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacRealm;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacRealmInitiator;

import cysalio.jcli.CLI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacRealmInfo {

	private static Logger log = Logger
			.getLogger(StorStacRealmInfo.class.getName());
	
	/**
	 * The returned list is never null. The text reaches the scanner without FixIssues, which is
	 * applied instead to individual string fields below.
	 */
	public List<StorStacRealm> getStorStacRealms(CLI cli) {
		String realmString = cli.sendCommand(cli, "realm display show=all");
		realmString = ParseTools.removeJunkFromBeginning(realmString);

		List<StorStacRealm> realms = new ArrayList<StorStacRealm>();
		StorStacRealm newRealm = new StorStacRealm();
		StorStacRealmInitiator newRealmInit = new StorStacRealmInitiator();
		Scanner scan;
		try {
			scan = new Scanner(realmString);

			while(scan.hasNext()) {
				String firstLine = scan.nextLine();
				String secondLine = scan.nextLine();

				// The third line is skipped only while more input remains, so output that ends
				// right after a value line still parses its last group.
				if (scan.hasNext()) {
					scan.nextLine();
				}
				HashMap<String, String> hash = ParseTools.parseToHash(firstLine, secondLine);
				// The Realm test runs on the raw header text and comes before the InitiatorName
				// test, so a header matching both is read as a realm.
				if (firstLine.contains("Realm")) {
					newRealm = new StorStacRealm();
					// Each realm gets its own empty initiator list, which later InitiatorName rows
					// fill.
					newRealm.initiators = new ArrayList<StorStacRealmInitiator>();
					
					newRealm.Realm = hash.get("Realm");
					newRealm.State = hash.get("State");
					newRealm.Alerts = hash.get("Alerts");
					// Count and size columns missing from the row become -1 through checkNull; a
					// present but non-numeric value throws and ends the scan.
					newRealm.Controllers = Integer.valueOf(checkNull(hash.get("Controllers")));
					newRealm.Enclosures = Integer.valueOf(checkNull(hash.get("Enclosures")));
					newRealm.Disks = Integer.valueOf(checkNull(hash.get("Disks")));
					newRealm.Volumes = Integer.valueOf(checkNull(hash.get("Volumes")));
					newRealm.Initiators = Integer.valueOf(checkNull(hash.get("Initiators")));
					newRealm.Replications = Long.valueOf(checkNull(hash.get("Replications")));
					newRealm.TotalDiskSpace = Long.valueOf(checkNull(hash.get("TotalDiskSpace")));
					newRealm.FreeDiskSpace = Long.valueOf(checkNull(hash.get("FreeDiskSpace")));
					newRealm.AllocatedAvailable = Long.valueOf(checkNull(hash.get("AllocatedAvailable")));
					newRealm.AllocatedInUse = Long.valueOf(checkNull(hash.get("AllocatedInUse")));
					// MgmtSSL, like State and Alerts, is stored exactly as parseToHash returned
					// it; the remaining text fields pass through FixIssues first.
					newRealm.MgmtSSL = hash.get("MgmtSSL");
					newRealm.MgmtIP = ParseTools.FixIssues(hash.get("MgmtIP"));
					newRealm.MgmtMask = ParseTools.FixIssues(hash.get("MgmtMask"));
					newRealm.IscsiTargetIp = ParseTools.FixIssues(hash.get("IscsiTargetIp"));
					newRealm.IscsiTargetMask = ParseTools.FixIssues(hash.get("IscsiTargetMask"));
					newRealm.DefaultGateway = ParseTools.FixIssues(hash.get("DefaultGateway"));
					newRealm.IsnsIp = ParseTools.FixIssues(hash.get("IsnsIp"));
					newRealm.IsnsEnabled = ParseTools.FixIssues(hash.get("IsnsEnabled"));
					newRealm.SystemTime = ParseTools.FixIssues(hash.get("SystemTime"));
					newRealm.ManagementVolumeLocation = ParseTools.FixIssues(hash.get("ManagementVolumeLocation"));
					newRealm.RequestedSpareDisks = Integer.valueOf(checkNull(hash.get("RequestedSpareDisks")));
					newRealm.AvailableSpareDisks = Integer.valueOf(checkNull(hash.get("AvailableSpareDisks")));
					newRealm.AvailableDisks = Integer.valueOf(checkNull(hash.get("AvailableDisks")));
					newRealm.realmIdentifier = ParseTools.FixIssues(hash.get("realmIdentifier"));
					newRealm.Video = ParseTools.FixIssues(hash.get("Video"));
					newRealm.InitRebuildSpeed = ParseTools.FixIssues(hash.get("InitRebuildSpeed"));
					newRealm.TwoDiskFaultTolerant = ParseTools.FixIssues(hash.get("TwoDiskFaultTolerant"));
					newRealm.DhcpSubnet = ParseTools.FixIssues(hash.get("DhcpSubnet"));
					newRealm.DhcpSubnetMask = ParseTools.FixIssues(hash.get("DhcpSubnetMask"));
					newRealm.CliAccess = ParseTools.FixIssues(hash.get("CliAccess"));
					newRealm.MirrorReadPolicy = ParseTools.FixIssues(hash.get("MirrorReadPolicy"));
					newRealm.ConnectedCLIUsers = Integer.valueOf(checkNull(hash.get("ConnectedCLIUsers")));
					newRealm.BalancingMethod = ParseTools.FixIssues(hash.get("BalancingMethod"));
					newRealm.Model = ParseTools.FixIssues(hash.get("Model"));
					newRealm.DNS1 = ParseTools.FixIssues(hash.get("DNS1"));
					newRealm.DNS2 = ParseTools.FixIssues(hash.get("DNS2"));
					newRealm.IpDomain = ParseTools.FixIssues(hash.get("IpDomain"));
					newRealm.MailRelay = ParseTools.FixIssues(hash.get("MailRelay"));
					newRealm.RealmTimeSource = ParseTools.FixIssues(hash.get("RealmTimeSource"));
					newRealm.RealmTimeZone = ParseTools.FixIssues(hash.get("RealmTimeZone"));
					
					realms.add(newRealm);
				}
				else if (firstLine.contains("InitiatorName")){
					newRealmInit = new StorStacRealmInitiator();
					
					newRealmInit.InitiatorName = ParseTools.FixIssues(hash.get("InitiatorName"));
					newRealmInit.InitiatorAlias = ParseTools.FixIssues(hash.get("InitiatorAlias"));
					newRealmInit.Authentication = ParseTools.FixIssues(hash.get("Authentication"));
					
					// Appends to the realm built most recently, which newRealm still references.
					newRealm.initiators.add(newRealmInit);
				}
			}
			scan.close();
		} catch (java.lang.Exception e) {
			log.error("", e);
		}
		return realms;
	}
	
	/**
	 * Turns null into "-1", so missing numeric columns parse as -1.
	 */
	private static String checkNull(String value) {
        if (value == null) {
            return "-1";
        }
        return value;
    }
}
