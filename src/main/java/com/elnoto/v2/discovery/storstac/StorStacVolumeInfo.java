/*
 * Runs one CLI volume listing command and turns its text into a tree of volumes, each holding disk
 * groups with their disks and targets with their initiators. The output is read as blocks of a
 * header line, a value line and a separator line; ParseTools.parseToHash pairs each block into a
 * map, and the key it contains decides which record the block becomes. Child blocks attach to the
 * most recently created parent, so the output must list each parent block before its children. Any
 * exception ends parsing, and the volumes collected up to that point are returned.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolume;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeDiskGroup;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeDiskGroupDisk;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeInitiator;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacVolumeInitiatorInitiator;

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
public class StorStacVolumeInfo
{
	private static Logger log = Logger.getLogger(StorStacVolumeInfo.class.getName());

	public static List<StorStacVolume> getStorStacVolumes(CLI cli) 
	{
		String volumes = cli.sendCommand(cli,"volume display show=support");

		volumes = ParseTools.removeJunkFromBeginning(volumes);

		List<StorStacVolume> volumeList = new ArrayList<StorStacVolume>();
		// These hold the current parent at each level; each is replaced when a new block of its
		// kind appears, and every later child block attaches to whichever one is current.
		StorStacVolume volToAdd = new StorStacVolume();
		StorStacVolumeDiskGroup dgToAdd = new StorStacVolumeDiskGroup();
		StorStacVolumeInitiator initToAdd = new StorStacVolumeInitiator();

		try 
		{
			Scanner scan = new Scanner(volumes);
			int count = 0;

			while (scan.hasNext()) 
			{

				// pull two lines out
				String firstLine = scan.nextLine();
				// A block with only one line left makes nextLine throw, which ends parsing through
				// the outer catch.
				String secondLine = scan.nextLine();
				// The separator is read only if more text remains, so the final block need not be
				// followed by a blank line.
				if (scan.hasNext())
				{
					// swallow the blank line between blocks
					String thirdLine = scan.nextLine();
				}

				// parse them within tag data
				HashMap<String,String> hash = ParseTools.parseToHash(firstLine, secondLine);

				// Keys are tested in this order, so a block holding several of them becomes the
				// first match; a block with none of these keys is skipped.
				if (hash.containsKey("VolumeID")) // this means there is a new block
				{
					volToAdd = new StorStacVolume();

					volToAdd.diskgroups = new ArrayList<StorStacVolumeDiskGroup>();
					volToAdd.initiators = new ArrayList<StorStacVolumeInitiator>();

					volToAdd.volumeID = hash.get("VolumeID");
					volToAdd.Name = hash.get("Name");
					volToAdd.Type = hash.get("Type");
					volToAdd.TotalSize = hash.get("TotalSize");
					// Long.parseLong throws on a missing (null) or non-numeric value, which
					// abandons the rest of the output, not just this volume.
					volToAdd.BlockSize = Long.parseLong(hash.get("BlockSize"));
					volToAdd.DataState = hash.get("DataState");
					volToAdd.Policy = hash.get("Policy");
					volToAdd.AssignedController = hash.get("AssignedController");
					volToAdd.AlertState = hash.get("AlertState");
					volToAdd.Alerts = Long.parseLong(hash.get("Alerts"));
					volToAdd.NumSnapshots = Long.parseLong(hash.get("NumSnapshots"));
					volToAdd.NumClones = Long.parseLong(hash.get("NumClones"));
					volToAdd.permission = hash.get("permission");
					volToAdd.ReplicaType = hash.get("ReplicaType");
					volToAdd.ScsiDeviceIdentifier = ParseTools.FixIssues(hash.get("ScsiDeviceIdentifier"));
					volToAdd.anySessionOpen = hash.get("anySessionOpen");
					volToAdd.state = hash.get("state");
					volToAdd.Placement = hash.get("Placement");
					volToAdd.DiskGroupRedundant = hash.get("DiskGroupRedundant");
					volToAdd.OverProvisionPercentage = hash.get("OverProvisionPercentage");
					volToAdd.Load = Long.parseLong(hash.get("Load"));
					volToAdd.AutoAssign = hash.get("AutoAssign");
					volToAdd.Partition = hash.get("Partition");
					volToAdd.TwoDiskFaultTolerant = hash.get("TwoDiskFaultTolerant");

					// The volume is listed at once; disk group and target blocks that follow are
					// added to it through volToAdd.
					volumeList.add(volToAdd);
				}
				else if (hash.containsKey("Extent")) 
				{
					dgToAdd = new StorStacVolumeDiskGroup();
					dgToAdd.disks = new ArrayList<StorStacVolumeDiskGroupDisk>();
					dgToAdd.Extent = hash.get("Extent");
					dgToAdd.lowBlock = Long.parseLong(hash.get("lowBlock"));
					dgToAdd.highBlock = Long.parseLong(hash.get("highBlock"));
					dgToAdd.blockSize = Long.parseLong(hash.get("blockSize"));
					dgToAdd.state = hash.get("state");
					dgToAdd.adminOffline = Long.parseLong(hash.get("adminOffline"));
					dgToAdd.ColumnNumber = Long.parseLong(hash.get("ColumnNumber"));
					dgToAdd.size = Long.parseLong(hash.get("size"));

					volToAdd.diskgroups.add(dgToAdd);
				}
				else if (hash.containsKey("DiskExtent")) 
				{
					StorStacVolumeDiskGroupDisk diskToAdd = new StorStacVolumeDiskGroupDisk();

					diskToAdd.DiskExtent = hash.get("DiskExtent");
					diskToAdd.lowBlock = Long.parseLong(hash.get("lowBlock"));
					diskToAdd.highBlock = Long.parseLong(hash.get("highBlock"));
					diskToAdd.blockSize = Long.parseLong(hash.get("blockSize"));
					diskToAdd.size = Long.parseLong(hash.get("size"));
					diskToAdd.ID = hash.get("ID");
					diskToAdd.State = hash.get("State");

					// Disks go to the disk group created most recently.
					dgToAdd.disks.add(diskToAdd);
				}
				else if (hash.containsKey("TargetName")) 
				{
					initToAdd = new StorStacVolumeInitiator();
					initToAdd.Initiators = new ArrayList<StorStacVolumeInitiatorInitiator>();
					initToAdd.TargetName = ParseTools.FixIssues(hash.get("TargetName"));
					initToAdd.state = hash.get("state");

					volToAdd.initiators.add(initToAdd);
				}
				else if (hash.containsKey("InitiatorName")) 
				{
					// add a new inititaorname
					StorStacVolumeInitiatorInitiator initinitToAdd = new StorStacVolumeInitiatorInitiator();

					initinitToAdd.InitiatorName = ParseTools.FixIssues(hash.get("InitiatorName"));
					initinitToAdd.AliasName = ParseTools.FixIssues(hash.get("AliasName"));
					initinitToAdd.AccessRights = hash.get("AccessRights");
					initinitToAdd.Authentication = hash.get("Authentication");
					// checkNull turns a missing lun into "-1", so parseInt yields -1 instead of
					// throwing; SessionCounter is handled the same way.
					initinitToAdd.lun = Integer.parseInt(checkNull(hash.get("lun")));
					initinitToAdd.state = hash.get("state");
					initinitToAdd.SessionCounter = Integer.parseInt(checkNull(hash.get("SessionCounter")));
					initinitToAdd.Mode = hash.get("Mode");

					initToAdd.Initiators.add(initinitToAdd);
				}
			}

			scan.close();

		}
		catch (Exception e) 
		{
			// Logged only; the partially built list is still returned.
			log.error("", e);
		}

		return  volumeList;
	}
	
	/**
	 * Returns "-1" for null and the value unchanged otherwise, giving the integer parses above a
	 * default.
	 */
	static String checkNull(String value)
	{
		if (value == null)
		{
			return "-1";
		}
		else
			return value;
	}
}
