/*
 * Reports iSCSI sessions on Windows by running iscsicli and parsing its text output line by line
 * with Scanner. getIscsiList also runs the target listing, then returns what getSessions builds:
 * one Iscsi per session, filled from "key : value" lines, with its volume paths under "Drive
 * Letters" and two name fields upper-cased.
 */
package com.elnoto.v2.discovery.windows;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.IscsiInfo;
import com.elnoto.v2.libraries.jsonobjects.Iscsi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class WindowsIscsiInfo extends IscsiInfo{
	private static Logger log = Logger.getLogger(WindowsIscsiInfo.class.getName());

	private static final String listTargetsCmd = "iscsicli listtargets";
	private static final String listSessionsCmd = "iscsicli sessionlist";
	
	@Override
	public Collection<Iscsi> getIscsiList()
	{
		//	The targets output is parsed, but its result is not stored anywhere
		getTargets();
		
		Collection<Iscsi> iscsiSessions = this.getSessions(); 
		
		return iscsiSessions;
	}
	
	/**
	 * Skips to the line containing "Targets List:", then collects trimmed, non-empty lines until
	 * one contains "The operation"; if that header never appears, the list is empty.
	 */
	private List<String> getTargets()
	{
		String targetOutput = Executor.Exec(listTargetsCmd);
	
		Scanner scan = new Scanner (targetOutput);
	
		List<String> targets = new ArrayList<String>();
		String line = null;
		while(scan.hasNextLine() && !(line = scan.nextLine()).contains("Targets List:"));
		while(scan.hasNextLine() && !(line = scan.nextLine().trim()).contains("The operation"))
		{
			if(line.length() > 0)
				targets.add(line);
		}
		
		scan.close();
		return targets; //not doing anything with targets, yet
	}
	/**
	 * Splits on " : " including the spaces, so "Session Id : X" gives the key "Session Id"; a line
	 * with a colon but no spaced separator is ignored, and text after a second separator is
	 * dropped.
	 */
	private static void parseAndHashLine(String line, Iscsi hash)
	{
		if(!line.contains(":"))
			return;
		String keyValue [] = line.split(" : ");
		if(keyValue.length > 1)
		{
			String key = keyValue[0].trim();
			String value = keyValue[1].trim(); 
			hash.put(key, value);
		}
	}
	
	@Override
	public Collection<Iscsi> getSessions()
	{
		List<Iscsi> iscsiList = new ArrayList<Iscsi>();
	
		String sessionOutput = Executor.Exec(listSessionsCmd); //execute iscsicli sessionlist
		
		//mark the start of each session so multiple sessions can be parsed
		sessionOutput = sessionOutput.replace("Session Id", "End Session\nNew Session\nSession Id");
		
		Scanner scan = new Scanner (sessionOutput);
		
		try
		{
			String line = null;
			while(scan.hasNextLine())
			{
				Iscsi newIscsi = new Iscsi();
				int x = 0;
				// Lines up to the inserted "New Session" marker are skipped; meeting "The
				// operation" first ends parsing and returns the sessions built so far.
				while(scan.hasNextLine() && !(line = scan.nextLine().trim()).contains("New Session"))
				{
					if(line.contains("The operation"))
						return iscsiList;
				}
				
				// If the scan runs out on a blank line without finding a marker, null is returned
				// instead of the list.
				if(line == null || line.length() == 0)
				{
					return null;
				}
				
				while(scan.hasNextLine() && !(line = scan.nextLine().trim()).contains("Volume Path Names"))
				{
					if(line != null && line.length() > 0 && line.contains(":"))
					{
						parseAndHashLine(line, newIscsi);
					}
				}
				
				int z = 0;
				//collect the volume names associated with the session
				String volumeNames = "";
				
				// Volume paths run until the first blank line; backslashes are dropped and each
				// path gets ", " appended, so "C:\" and "E:\" become "C:, E:, ", which the trim
				// and substring below cut to "C:, E:".
				while(scan.hasNextLine() && (line = scan.nextLine().trim()).length() > 0)
				{
					line = line.replace("\\", "");
					volumeNames += line + ", ";
				}
				
				volumeNames = volumeNames.trim();
				
				if(volumeNames.length() > 0)
					volumeNames = volumeNames.substring(0, volumeNames.length() - 1);
				
				newIscsi.put("Drive Letters", volumeNames);
				
				String temp = newIscsi.get("Device Interface Name");
				
				if(temp != null)
					newIscsi.put("Device Interface Name", temp.toUpperCase());
				
				temp = newIscsi.get("Initiator Name");
				
				if(temp != null)
					newIscsi.put("Initiator Name", temp.toUpperCase());
				
				iscsiList.add(newIscsi);
			}
		}
		catch(Exception e)
		{
			//return the sessions parsed so far
		}
		finally
		{
			scan.close();
		}
		return iscsiList;
	}
	
}
