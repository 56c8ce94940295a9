/*
 * Reports TCP connection details and TCP counters on Linux by parsing netstat text. getNetstatInfo
 * parses "netstat -antp", run through RunnerUtil, into one NetstatItem per connected TCP socket.
 * getTCPStats runs "netstat -s" directly, reads the counts between the Tcp and Udp section
 * headers, and turns eight named counters into HostState entries.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Linux
@Default
@ApplicationScoped
public class LinuxNetstatInfo extends NetstatInfo {

    private static Logger log = Logger.getLogger(LinuxNetstatInfo.class.getName());
    /**
     * Matches a trimmed line made of a count, one space, then label text. Group 1 is the count and
     * group 2 is the label used as the map key.
     */
    private static Pattern statsRegex = Pattern.compile("(\\d+) (.*)");

    @Override
    public List<NetstatItem> getNetstatInfo() {
        List<NetstatItem> nsItems = new ArrayList<>();

        nsItems.addAll(parseNetstat());

        return nsItems;
    }

    private List<NetstatItem> parseNetstat() {
        List<NetstatItem> nsItems = new ArrayList<>();

        // Runs "netstat -antp" through the elnoto-runner wrapper, listing all sockets with numeric
        // addresses, TCP only, with the owning PID and program.
        String[] lines = RunnerUtil.runNetstat().split("\\n");

        for (String line : lines) {
            if (line.startsWith("tcp") || line.startsWith("udp")) {
                String[] tokens = line.split("\\s+");

                NetstatItem netItem = new NetstatItem();

                if (line.contains("*") || line.startsWith("udp")) {
                    //we only want active connections.  Skip stuff that is not nailed to a port
                    continue;
                } else {
                    if (tokens[0].startsWith("tcp")) {
                        netItem.setProtocol("TCP");
                    }
                    netItem.setLocalAddressAndPort(tokens[3]);
                    netItem.setForeignAddressAndPort(tokens[4]);
                    netItem.setState(tokens[5]);

                    // netstat prints "-" when it cannot see the owning process; the name is then
                    // left unset and the PID is -1.
                    if (tokens[6].contains("/")) {
                        String[] pidAndName = tokens[6].split("/");
                        long pid = Long.parseLong(pidAndName[0]);
                        netItem.setPID(pid);
                        netItem.setProcessName(pidAndName[1]);
                    } else {
                        netItem.setPID(-1L);
                    }
                }

                nsItems.add(netItem);
            }
        }

        return nsItems;
    }

    @Override
    public Set<HostState> getTCPStats() {
        Set<HostState> infoStates = new HashSet<>();

        String[] netstatCommand = {"netstat","-s"};
        String[] netstatLines = Executor.execAndGetLines(netstatCommand);

        log.info("Netstat -s: "+GsonUtils.getPrettyBasicGson().toJson(netstatLines));

        // Advances k to the first line starting with "Tcp". If there is none, k ends at the array
        // length, the map stays empty and all eight values become "null".
        int k=0;
        for( ; k<netstatLines.length; k++) {
            String l = netstatLines[k];
            if (l.trim().startsWith("Tcp")) {
                break;
            }
        }
        Map<String,Long> tcpStatToVal = new HashMap<>();

        // Continues from the Tcp header, which does not match the pattern itself, and stops at the
        // Udp header so UDP counters are not read.
        for( ; k<netstatLines.length; k++) {
            String l = netstatLines[k];
            if (l.trim().startsWith("Udp")) {
                break;
            }
            // Only whole lines of a count plus text match, e.g. "    1234 active connection openings"
            // maps that text to 1234.
            Matcher m = statsRegex.matcher(l.trim());
            if (m.matches()) {
                // A label seen twice keeps the later count.
                tcpStatToVal.put(m.group(2), Long.parseLong(m.group(1)));
            }
        }

        // Keys must equal the netstat -s text (net-tools 2.10) exactly. A missing key yields the
        // string "null" as the value.
        infoStates.add(new HostState(null,"ActiveOpen","TCP",tcpStatToVal.get("active connection openings") +"","Sessions",null,null));
        infoStates.add(new HostState(null,"PassiveOpen","TCP",tcpStatToVal.get("passive connection openings")+"","Sessions",null,null));
        infoStates.add(new HostState(null,"Failed","TCP",tcpStatToVal.get("failed connection attempts") +"","Attempts",null,null));
        infoStates.add(new HostState(null,"Reset","TCP",tcpStatToVal.get("connection resets received") +"","Attempts",null,null));
        infoStates.add(new HostState(null,"Connections","TCP",tcpStatToVal.get("connections established") +"","Sessions",null,null));
        infoStates.add(new HostState(null,"SegReceived","TCP",tcpStatToVal.get("segments received") +"","Segments",null,null));
        infoStates.add(new HostState(null,"SegSent","TCP",tcpStatToVal.get("segments sent out") +"","Segments",null,null));
        infoStates.add(new HostState(null,"SegRetry","TCP",tcpStatToVal.get("segments retransmitted") +"","Segments",null,null));

        return infoStates;
    }
}
