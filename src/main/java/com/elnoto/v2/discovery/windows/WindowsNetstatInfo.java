/*
 * Collects Windows network information by running netstat and parsing its text. getNetstatInfo
 * turns each TCP or UDP row of "netstat -no" into a NetstatItem, looking up the owning process
 * name through the injected ProcessTools. getTCPStats pulls the IPv4 TCP counters from "netstat
 * -s" into a set of HostState values.
 */
package com.elnoto.v2.discovery.windows;

import com.cysalio.tools.ProcessTools;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class WindowsNetstatInfo extends NetstatInfo {
	private static Logger log = Logger.getLogger(NetstatInfo.class.getName());
	
	@Inject private ProcessTools procTools;
	
	@Override
	public List<NetstatItem> getNetstatInfo()
	{
		List<NetstatItem> nsItems = new ArrayList<NetstatItem>();
		
		String netstatCommand = "netstat -no";
		String netstatString = Executor.Exec(netstatCommand);
		
		//Handle netstat output
		
		Scanner lineScanner = new Scanner(netstatString);
		while (lineScanner.hasNextLine())
		{
			String line = lineScanner.nextLine().trim();
			try
			{
				// Headers and blank lines are skipped; only rows whose first token is the protocol
				// are parsed.
				if (!line.startsWith("TCP") && !line.startsWith("UDP")) //TODO: may need full if..then..else on TCP vs. UDP
					continue;
				
				Scanner netstatLineParser = new Scanner(line);
				NetstatItem netItem = new NetstatItem();
				netItem.setProtocol(netstatLineParser.next());
				netItem.setLocalAddressAndPort(netstatLineParser.next());
				netItem.setForeignAddressAndPort(netstatLineParser.next());
				netItem.setState(netstatLineParser.next());
				netItem.setPID(netstatLineParser.nextLong());
				
				// The name lookup runs twice for a found process; a PID with no known name leaves
				// the process name unset.
				if (procTools.getNameFromPid(netItem.getPID()) != null)
					netItem.setProcessName(procTools.getNameFromPid(netItem.getPID()));
				
				netstatLineParser.close();
				
				//filter if PID is 0. Don't add item
				if (netItem.getPID() == 0)
					continue;
				
				//Add item
				nsItems.add(netItem);
			}
			catch (Exception e)
			{
				log.error("", e);
			}
		}
		lineScanner.close();
		return nsItems;
	}

	@Override
	public Set<HostState> getTCPStats() {
		Set<HostState> infoStates = new HashSet<HostState>();
		
		String[] netstatCommand = { "netstat", "-s" };
		String[] netstatLines = Executor.execAndGetLines(netstatCommand);
		log.info("Netstat -s: " + GsonUtils.getPrettyBasicGson().toJson(netstatLines));
		// parse the lines for TCP IPv4
		for (int k = 0; ; k++) {
			String l = netstatLines[k];
			if (l.trim().startsWith("TCP Statistics for IPv4")) {
				Map<String,Long> tcpStatToVal = new HashMap<String,Long>();
				
				// we're inside TCP statistics
				for (; ; k++) {
					String l1 = netstatLines[k];
					if (l1.trim().startsWith("TCP Statistics for IPv6"))
						break;
					// if we see the start of UDP statistics, stop
					if (l1.trim().startsWith("UDP Statistics for IPv4"))
						break;
					// try to parse a line
					if (l1.contains("=")) {
						String part1 = l1.split("=")[0].trim();
						String part2 = l1.split("=")[1].trim();
						
						tcpStatToVal.put(part1, Long.parseLong(part2));
					}
				}
				
				// A counter missing from the output is stored as the text "null", because a null
				// Long concatenated with "" gives "null".
				infoStates.add(new HostState(null,"ActiveOpen","TCP",tcpStatToVal.get("Active Opens")+"","Sessions", null, null));
				infoStates.add(new HostState(null,"PassiveOpen","TCP",tcpStatToVal.get("Passive Opens")+"","Sessions", null, null));
				infoStates.add(new HostState(null,"Failed","TCP",tcpStatToVal.get("Failed Connection Attempts")+"","Attempts", null, null));
				infoStates.add(new HostState(null,"Reset","TCP",tcpStatToVal.get("Reset Connections")+"","Attempts", null, null));
				infoStates.add(new HostState(null,"Connections","TCP",tcpStatToVal.get("Current Connections")+"","Sessions", null, null));
				infoStates.add(new HostState(null,"SegReceived","TCP",tcpStatToVal.get("Segments Received")+"","Segments", null, null));
				infoStates.add(new HostState(null,"SegSent","TCP",tcpStatToVal.get("Segments Sent")+"","Segments", null, null));
				infoStates.add(new HostState(null,"SegRetry","TCP",tcpStatToVal.get("Segments Retransmitted")+"","Segments", null, null));
				
				break;
			}
		}
		return infoStates;
	}
}
