/*
 * Builds per-connection traffic totals from tcpdump output and hands them out one at a time. start
 * captures for msToRun milliseconds, pairs each header line with its route line, and sums packet
 * lengths per route-and-protocol key into the results queue. getNextLine drains that queue,
 * splitting each key into addresses and ports and asking lsof for the owning process id.
 * configureRunMode or configureRunModeAndTime sets msToRun before start; close drops any undrained
 * totals.
 */
package com.cysalio.utils.linux;

import com.cysalio.utils.UdpCameraService;
import com.cysalio.utils.objects.UdpNetMonObject;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.discovery.linux.RunnerUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UdpCameraServiceLinux extends UdpCameraService {
	private static Pattern lineRegex1 = Pattern.compile("(?<timestamp>[0-9.]+) IP \\((?<metadata>.*), proto (?<protocol>[a-zA-Z]+) .* length (?<length>[0-9]+)\\)");
	private static Pattern lineRegex2 = Pattern.compile("\\s+(?<route>[0-9. >]+): (?<metadata>.*), length (?<length>[0-9]*)");
	private static Pattern ipRegex = Pattern.compile("(?<srcip>[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\.(?<srcpt>[0-9]{1,5}) (?<direction>[<>]) (?<dstip>[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\.(?<dstpt>[0-9]{1,5}) \\((?<protocol>.*)\\)");
	private static Pattern lsofRegex = Pattern.compile("");
	
	private Queue<Map.Entry<String, Long>> results = new LinkedList<>();
	private RunMode runMode;

	@Override
	public void configureRunMode(RunMode runMode) {
		this.runMode = runMode;
		msToRun = DEFAULT_MS_TO_RUN;
	}

	@Override
	public void configureRunModeAndTime(RunMode runMode, long timeToRun, TimeUnit unit) {
		this.runMode = runMode;
		msToRun = TimeUnit.MILLISECONDS.convert(timeToRun, unit);
	}

	@Override
	public void start() {
		Queue<String> output = new LinkedList<>(Arrays.asList(RunnerUtil.getTcpDump(msToRun).split("\n")));
		Map<String, Long> entries = new HashMap<>();

		String key = null, protocol = null;
		Long length = 0L;
		Matcher matcher = null;
		
		// Each packet spans two lines of tcpdump output; sum the lengths per route and protocol
		while(output.size() >= 2) {
			matcher = lineRegex1.matcher(output.poll());
			
			if(matcher.matches()) {
				protocol = matcher.group("protocol");
				length = Long.parseLong(matcher.group("length"));
				
				matcher = lineRegex2.matcher(output.poll());
				
				if(matcher.matches()) {
					// The key joins route and protocol, e.g. "10.0.0.5.5353 > 224.0.0.251.5353
					// (UDP)", which ipRegex later splits back apart.
					key = matcher.group("route") + " (" + protocol + ")";
					
					if(!entries.containsKey(key)) {
						entries.put(key, length);
					} else {
						// Two packets of lengths 40 and 60 on the same key add up to 100.
						entries.put(key, entries.get(key) + length);
					}
				}
			}
		}
		
		results.addAll(entries.entrySet());
	}

	@Override
	public UdpNetMonObject getNextLine() {
		Map.Entry<String, Long> entry = null;
		long pid = -1;
		long bytes = 0;
		
		//Return the first remaining entry whose route can be parsed
		while((entry = results.poll()) != null) {
			Matcher matcher = ipRegex.matcher(entry.getKey());
			
			if(matcher.matches()) {
				String tcpOrUdp = matcher.group("protocol");
				String localIP = matcher.group("srcip");
				int localPort = Integer.parseInt(matcher.group("srcpt"));
				String remoteIP = matcher.group("dstip");;
				int remotePort = Integer.parseInt(matcher.group("dstpt"));
				bytes = entry.getValue();
				
				// With -F p, lsof prefixes process-id lines with "p"; the first one wins, and pid
				// stays -1 if there is none.
				String[] lsof = Executor.Exec(new String[] {"lsof", "-n", "-P", "-F", "p", "-i", tcpOrUdp + "@" + localIP + ":" + localPort}).split("\n");
				
				for(String line : lsof) {
					if(line.startsWith("p")) {
						pid = Long.parseLong(line.replace("p", ""));
						break;
					}
				}
				
				return new UdpNetMonObject(tcpOrUdp, pid, localIP, localPort, remoteIP, remotePort, bytes, 0L);
			}
		}
		
		// Reached when the queue is empty or no remaining key matches ipRegex.
		return null;
	}

	@Override
	public void close() {
		// Replacing the queue makes getNextLine return null until start refills it.
		results = new LinkedList<>();
	}

}
