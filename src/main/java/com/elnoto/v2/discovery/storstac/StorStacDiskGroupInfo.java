/*
 * Runs the disk group support listing over a CLI session and turns its tabular text into a list of
 * disk groups, each holding the disk extents listed after it. The output is scanned as pairs of a
 * header line and a value line. A header naming DiskGroupID starts a new group, and a header
 * naming Extent adds an extent to the group parsed most recently, so the order of rows in the
 * output decides ownership. Missing numeric group columns become -1 through checkNull. Any
 * exception stops the scan and is logged, and the groups collected so far are returned.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroup;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroupDisk;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacDiskGroupList;

import cysalio.jcli.CLI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacDiskGroupInfo {

	private static Logger log = Logger
			.getLogger(StorStacDiskGroupInfo.class.getName());
	
	/**
	 * The returned list is never null; if parsing fails partway, it holds whatever groups were
	 * completed before the failure.
	 */
	public StorStacDiskGroupList getStorStacDiskGroups(CLI cli) {
		String diskgroupstring = cli.sendCommand(cli, "diskgroup display show=support");
		Scanner scan;
		StorStacDiskGroupList diskgrouplist = new StorStacDiskGroupList();
		StorStacDiskGroup diskGroupToAdd = new StorStacDiskGroup();
		diskgrouplist.DiskGroups = new ArrayList<StorStacDiskGroup>();

		// Leading output is stripped and FixIssues is applied to the whole text before scanning,
		// so all token and line matching below works on the text these two helpers return.
		diskgroupstring = ParseTools.removeJunkFromBeginning(diskgroupstring);
		try {
			scan = new Scanner(ParseTools.FixIssues(diskgroupstring));
			// skip the summary section up to the "AvailableSpace" token
			while(scan.hasNext() && !scan.next().equals("AvailableSpace")) {}
			while(scan.hasNext()) {
				String firstLine = "";
				String secondLine = "";
				// Skips lines until one mentions DiskGroupID or Extent and treats that line as a
				// column header. If the input ends first, firstLine holds the last line read, and
				// the nextLine call below throws, which ends the parse through the catch block.
				while (scan.hasNext()) {
					firstLine = scan.nextLine();
					if (firstLine.contains("DiskGroupID") || firstLine.contains("Extent")) {
						break;
					}
						
				}
				// The line right after a header carries the values for that header's columns.
				secondLine = scan.nextLine();
				// parseToHash pairs the header line with the value line, and every lookup below
				// reads the result by column name; a column absent from the map yields null.
				HashMap<String, String> hash = ParseTools.parseToHash(firstLine, secondLine);
				if (hash.containsKey("DiskGroupID")) {
					// A fresh group with an empty extent list; later Extent rows are appended to
					// it until the next DiskGroupID row replaces it.
					diskGroupToAdd = new StorStacDiskGroup();
					diskGroupToAdd.DiskGroupDisks = new ArrayList<StorStacDiskGroupDisk>();
					// checkNull turns a missing numeric column into "-1", so a row without Alerts,
					// for example, stores -1 instead of throwing; a value that is present but not
					// numeric still throws and ends the parse.
					diskGroupToAdd.DiskGroupID = Long.parseLong(checkNull(hash.get("DiskGroupID")));
					diskGroupToAdd.Name = hash.get("Name");
					diskGroupToAdd.Type = hash.get("Type");
					diskGroupToAdd.TotalSize = Double.parseDouble(checkNull(hash.get("TotalSize")));
					diskGroupToAdd.BlockSize = Long.parseLong(checkNull(hash.get("BlockSize")));
					diskGroupToAdd.Policy = hash.get("Policy");
					diskGroupToAdd.AssignedController = hash.get("AssignedController");
					diskGroupToAdd.AlertState = hash.get("AlertState");
					diskGroupToAdd.Alerts = Long.parseLong(checkNull(hash.get("Alerts")));
					diskGroupToAdd.StripeSize = hash.get("StripeSize");
					diskGroupToAdd.NumDisks = Long.parseLong(checkNull(hash.get("NumDisks")));
					diskGroupToAdd.NumberOfRaid0Elements = hash.get("NumberOfRaid0Elements");
					diskGroupToAdd.DgPhysicalSize = Long.parseLong(checkNull(hash.get("DgPhysicalSize")));
					diskGroupToAdd.DgUsableSize = Long.parseLong(checkNull(hash.get("DgUsableSize")));
					diskGroupToAdd.Attaching = hash.get("Attaching");
					diskGroupToAdd.SwitchingMode = hash.get("SwitchingMode");
					diskGroupToAdd.state = hash.get("state");
					diskGroupToAdd.NumberOfRaid6Elements = Long.parseLong(checkNull(hash.get("NumberOfRaid6Elements")));
					diskGroupToAdd.Raid6ElementSize = Long.parseLong(checkNull(hash.get("Raid6ElementSize")));
					diskGroupToAdd.UseLog = hash.get("UseLog");
					diskGroupToAdd.WritePolicy = hash.get("WritePolicy");
					diskGroupToAdd.RebuildPercentage = Float.parseFloat(checkNull(hash.get("RebuildPercentage")));
					diskGroupToAdd.Initialization = hash.get("Initialization");
					diskGroupToAdd.InitializationPercentage = Float.parseFloat(checkNull(hash.get("InitializationPercentage")));
					diskGroupToAdd.ParityScan = hash.get("ParityScan");
					diskGroupToAdd.ParityScanPercentage = Float.parseFloat(checkNull(hash.get("ParityScanPercentage")));
					diskGroupToAdd.FixParity = hash.get("FixParity");
					diskGroupToAdd.GenerationNumber = Long.parseLong(checkNull(hash.get("GenerationNumber")));
					diskGroupToAdd.failedCondition = hash.get("failedCondition");
					diskGroupToAdd.timestampFailed = Long.parseLong(checkNull(hash.get("timestampFailed")));
					diskGroupToAdd.CacheSize = Long.parseLong(checkNull(hash.get("CacheSize")));

					// The group is added to the result before its extents are read; extents
					// appended later appear through the same object.
					diskgrouplist.DiskGroups.add(diskGroupToAdd);
				}
				else if (hash.containsKey("Extent")) {
					StorStacDiskGroupDisk diskGroupDiskToAdd = new StorStacDiskGroupDisk();
					diskGroupDiskToAdd.Extent = hash.get("Extent");
					// Each numeric extent column is optional: a missing one leaves the field unset
					// instead of storing -1, unlike the group fields above.
					if (hash.get("lowBlock") != null) {
						diskGroupDiskToAdd.lowBlock = Long.parseLong(hash.get("lowBlock"));
					}                            
					if (hash.get("highBlock") != null) {
						diskGroupDiskToAdd.highBlock = Long.parseLong(
								hash.get("highBlock"));
					}                        
					if (hash.get("blockSize") != null) {
						diskGroupDiskToAdd.blockSize = Long.parseLong(
								hash.get("blockSize"));
					}                 
					diskGroupDiskToAdd.state = hash.get("state");
					if (hash.get("adminOffline") != null) {
						diskGroupDiskToAdd.adminOffline = Long.parseLong(
								hash.get("adminOffline"));
					}
					if (hash.get("ColumnNumber") != null) {
						diskGroupDiskToAdd.ColumnNumber = Long.parseLong(
								hash.get("ColumnNumber"));
					}
					if (hash.get("size") != null) {
						diskGroupDiskToAdd.size = Long.parseLong(
								hash.get("size"));
					}
					diskGroupDiskToAdd.DiskInfoID = hash.get("DiskInfoID");
					if (hash.get("raid6Position") != null) {
						diskGroupDiskToAdd.raid6Position = Long.parseLong(
								hash.get("raid6Position"));
					}
					diskGroupDiskToAdd.lastFailedDisk = hash.get("lastFailedDisk");
					if (hash.get("diskInfoPhysicalSize") != null) {
						diskGroupDiskToAdd.diskInfoPhysicalSize = Long.parseLong(
								hash.get("diskInfoPhysicalSize"));
					}

					// Attaches the extent to the group parsed most recently, so row order alone
					// decides which group an extent belongs to.
					diskGroupToAdd.DiskGroupDisks.add(diskGroupDiskToAdd);
				}
			}
			scan.close();
		} catch (java.lang.Exception ex) {
			log.error("", ex);
		}
		return diskgrouplist;
	}
    
    /**
     * Maps null to the string "-1", so the parse calls above produce -1 for missing columns; any
     * non-null value is returned unchanged.
     */
    static String checkNull(String value) {
        if (value == null) {
            return "-1";
        }
        return value;
    }	
}
