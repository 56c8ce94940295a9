/*
 * Runs the all-initiators listing and reads it token by token, not by column name. A Name token
 * starts a new initiator, whose five values are the next whitespace-separated tokens after the
 * header line. A Volume token reads four tokens into a volume and attaches it to the initiator
 * parsed most recently. All other tokens are skipped. Any exception ends parsing without logging
 * and returns the initiators read so far.
 */
package com.elnoto.v2.discovery.storstac;

import com.elnoto.libraries.tools.ParseTools;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacInitiator;
import com.elnoto.v2.libraries.jsonobjects.storstac.StorStacInitiatorVolume;

import cysalio.jcli.CLI;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class StorStacInitiatorInfo {

	private static Logger log = Logger
			.getLogger(StorStacInitiatorInfo.class.getName());
	
	public List<StorStacInitiator> getStorStacInitiators(CLI cli) {
		String inits = cli.sendCommand(cli, "initiator display show=all");
		Scanner scan;
		List<StorStacInitiator> initList = new ArrayList<StorStacInitiator>();
		StorStacInitiator initToAdd = new StorStacInitiator();

		inits = ParseTools.removeJunkFromBeginning(inits);
		try {
			scan = new Scanner(ParseTools.FixIssues(inits));
			while(scan.hasNext()) {
				String check = scan.next();
				switch(check) {
				case "Name":
					initToAdd = new StorStacInitiator();
					// Discards the rest of the header line, so the following tokens come from the
					// value line; each value must therefore be a single token.
					scan.nextLine();

					initToAdd.Name = scan.next();
					initToAdd.Alias = scan.next();
					initToAdd.Authentication = scan.next();
					initToAdd.CreationType = scan.next();
					initToAdd.PauseBehavior = scan.next();

					initList.add(initToAdd);
					break;
				case "Volume":
					StorStacInitiatorVolume volToAdd = new StorStacInitiatorVolume();

					scan.nextLine();
					volToAdd.Volume = scan.next();
					volToAdd.Access = scan.next();
					volToAdd.SessionState = scan.next();
					// SessionCounter must be an integer token; otherwise nextInt throws and
					// parsing stops.
					volToAdd.SessionCounter = scan.nextInt();

					initToAdd.volumes.add(volToAdd);
					break;
				}
			}
			scan.close();
		} catch (java.lang.Exception ex) {
		}
		return initList;
	}
}
