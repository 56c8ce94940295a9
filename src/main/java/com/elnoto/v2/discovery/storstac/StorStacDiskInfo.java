/*
 * Runs the all-disks listing over a CLI session and builds one disk record per pair of header and
 * value lines. After the first line is discarded, the scan reads fixed three-line groups: a header
 * line, a value line, and one more line that is skipped when present. Only groups whose parsed
 * columns include Name become disks, and all other groups are ignored. Parsing stops at the first
 * exception, which is logged, and the disks gathered so far are returned.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDisk;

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
public class StorStacDiskInfo {

	private static Logger log = Logger
			.getLogger(StorStacDiskInfo.class.getName());
	
	public List<StorStacDisk> getStorStacDisks(CLI cli) {
		
		String disks = cli.sendCommand(cli, "disk display show=all");
		Scanner scan;
		List<StorStacDisk> diskList = new ArrayList<StorStacDisk>();

		try {
			scan = new Scanner(ParseTools.FixIssues(disks));
			// The first line is dropped, so the next line read is taken as the first header.
			scan.nextLine();
			while(scan.hasNext()) {
				String firstLine = scan.nextLine();
				String secondLine = scan.nextLine();

				if (scan.hasNext()) {
					scan.nextLine();
				}
				HashMap<String, String> hash = ParseTools.parseToHash(firstLine, secondLine);
				if (hash.containsKey("Name")) {
					StorStacDisk diskToAdd = new StorStacDisk();
					diskToAdd.ID = hash.get("ID");
					diskToAdd.Name = hash.get("Name");
					diskToAdd.Oper = hash.get("Oper");
					diskToAdd.Admin = hash.get("Admin");
					diskToAdd.State = hash.get("State");
					diskToAdd.Alerts = hash.get("Alerts");
					diskToAdd.Blink = hash.get("Blink");
					// A missing Capacity column is stored as -1 through checkNull.
					diskToAdd.Capacity = Long.parseLong(checkNull(hash.get("Capacity")));
					diskToAdd.DeviceName = hash.get("DeviceName");
					diskToAdd.Enclosure = hash.get("Enclosure");
					diskToAdd.PoolName = hash.get("PoolName");
					// A Position of "--", or no Position at all, leaves DiskLocation unset instead
					// of parsing it.
					if (hash.get("Position") != null && !hash.get("Position").equals("--")) {
                        diskToAdd.DiskLocation = Integer.parseInt(checkNull(hash.get("Position")));
					}
					diskToAdd.Vendor = hash.get("Vendor");
					diskToAdd.Model = hash.get("Model");
					diskToAdd.FirmwareVersion = hash.get("FirmwareVersion");
					diskToAdd.DiskName = hash.get("DiskName");
					diskToAdd.AssignedController = hash.get("AssignedController");
					diskToAdd.Spinning = hash.get("Spinning");
					diskToAdd.MgmtVolume = hash.get("MgmtVolume");
					diskToAdd.DiskErasing = hash.get("DiskErasing");

					diskList.add(diskToAdd);
				}
			}
			scan.close();
		} catch (java.lang.Exception ex) {
			log.error("", ex);
		}
		return diskList;
	}
	
	/**
	 * Returns "-1" for null and otherwise returns the value unchanged.
	 */
	private static String checkNull(String value) {
        if (value == null) {
            return "-1";
        }
        return value;
    }
}
