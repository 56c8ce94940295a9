/*
 * Keeps the RAID parsers whose RAID is present and re-parses them on each request. While the kept
 * list is empty, every injected parser is asked whether its RAID exists, and those that say yes
 * are parsed and kept; later calls re-parse only the kept ones.
 */
package com.elnoto.v2.discovery.windows;

import com.elnoto.v2.discovery.raid.windows.RaidParser;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class RaidInfo {

	@Inject
	@Any
	private Instance<RaidParser> parsers;

	private Collection<RaidParser> parsersList = new ArrayList<RaidParser>();

	public Collection<RaidParser> getDiskParsers() {
		if (parsersList.size() == 0) {
			for (RaidParser parser : parsers) {
				if (parser.raidExists()) {
					parser.parseData();
					parsersList.add(parser);
				}
			}
		} else {
			for (RaidParser parser : parsersList) {
				parser.parseData();
			}
		}
		return parsersList;
	}
}
