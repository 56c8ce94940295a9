/*
 * Runs the interface listing over a CLI session and turns it into network device records, then
 * picks one MAC address from those records to serve as a serial number. The listing is read in
 * three-line groups: a header line, a value line, and one skipped line. Unlike the disk parsers,
 * the scanner here receives the text without FixIssues, which is applied only to the MAC value.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.StorStacNic;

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
public class StorStacNicInfo {

	private static Logger log = Logger
			.getLogger(StorStacNicInfo.class.getName());
	
	public List<StorStacNic> getStorStacNics(CLI cli) {
        String nicString = cli.sendCommand(cli, "interface display show=all");
        nicString = ParseTools.removeJunkFromBeginning(nicString);
        log.info(nicString);
        Scanner scan;
        List<StorStacNic> networkDevices = new ArrayList<StorStacNic>();
        
        try {
            scan = new Scanner(nicString);
            while (scan.hasNext()) {
                String firstLine = scan.nextLine();
                String secondLine = scan.nextLine();
                
                if (scan.hasNext()) {
                	scan.nextLine();
                }
                HashMap<String, String> hash = ParseTools.parseToHash(firstLine, secondLine);
                if (firstLine.contains("Name")) {
                	StorStacNic newNic = new StorStacNic();
                	// Interfaces whose name contains "group" are skipped entirely.
                	if (hash.get("Name").contains("group")) {
                		continue;
                	}
                    newNic.setFullDeviceName(hash.get("Name"));
                    newNic.setDevice(hash.get("Name"));
                    newNic.setGroupName(hash.get("TeamName"));
                    // A team name containing "---" is treated as no team and stored as null.
                    if (newNic.getGroupName() != null && newNic.getGroupName().contains("---")) {
                        newNic.setGroupName(null);
                    }
                    newNic.setIPAddr(hash.get("IPAddress"));
                    newNic.setMACAddr(ParseTools.FixIssues(hash.get("MACAddress")));
                    newNic.setSubnetMask(hash.get("NetMask"));
                    newNic.setHealthSummary(hash.get("Link"));
                    networkDevices.add(newNic);
                }
            }
            scan.close();
        } catch (java.lang.Exception e) {
            log.error("", e);
        }
        return networkDevices;
	}
	
	/**
	 * Compares MAC addresses as hexadecimal numbers with the colons removed; for example,
	 * "00:1a:2b:3c:4d:5e" becomes 0x001a2b3c4d5e. Values of ten characters or fewer are ignored.
	 * Returns the original formatted string of the lowest value, or an empty string if no address
	 * qualifies.
	 */
	public String getSerialNumber(List<StorStacNic> nics) {
		String lowestString = "";
		long lowestMac = Long.MAX_VALUE;
		
		// the lowest MAC address serves as the serial number
		for (StorStacNic nic : nics) {
			String mac = nic.getMACAddr();
			if (mac.length() > 10) {
				mac = mac.replace(":", "");
				long val = Long.parseLong(mac, 16);
				if (val < lowestMac) {
					lowestString = nic.getMACAddr();
					lowestMac = val;
				}
			}
		}
		return lowestString;
	}
}
