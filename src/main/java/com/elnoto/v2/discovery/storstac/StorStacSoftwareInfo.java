/*
 * Runs the software listing over a CLI session and fills a single software record from it. The
 * output is read in three-line groups: a header line, a value line, and one skipped line. Every
 * group whose header mentions Controller overwrites the fields of the same record, so when there
 * are several controller rows, the last one wins.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacSoftware;

import cysalio.jcli.CLI;

import java.util.HashMap;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacSoftwareInfo {

	private static Logger log = Logger
			.getLogger(StorStacSoftwareInfo.class.getName());
	
	public StorStacSoftware getStorStacRealms(CLI cli) {
		String softwareString = cli.sendCommand(cli, "software display show=all");
		softwareString = ParseTools.removeJunkFromBeginning(softwareString);

		// This record is returned even when no Controller row is found or the scan fails, in which
		// case its fields stay unset.
		StorStacSoftware newSoftware = new StorStacSoftware();
		
		Scanner scan;
		try {
			scan = new Scanner(softwareString);

			while(scan.hasNext()) {
				String firstLine = scan.nextLine();
				String secondLine = scan.nextLine();

				if (scan.hasNext()) {
					scan.nextLine();
				}
				HashMap<String, String> hash = ParseTools.parseToHash(firstLine, secondLine);
				if (firstLine.contains("Controller")) {
					newSoftware.Controller = hash.get("Controller"); 
					newSoftware.CurrentOS = hash.get("CurrentOS"); 
					newSoftware.CurrentSW = hash.get("CurrentSW"); 
					newSoftware.CurrentBuild = hash.get("CurrentBuild"); 
					newSoftware.InstallFileSW = hash.get("InstallFileSW"); 
					newSoftware.InstallFileBuild = hash.get("InstallFileBuild"); 
					newSoftware.Status = hash.get("Status"); 
					newSoftware.Compatibility = hash.get("Compatibility"); 					
				}
			}
			scan.close();
		} catch (java.lang.Exception e) {
			log.error("", e);
		}
		return newSoftware;
	}
}
