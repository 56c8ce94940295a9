/*
 * Reads host networking data through Sigar and copies it into the program's JSON transfer objects:
 * the FQDN, open connections, netstat counters, the route table, TCP counters, and per-interface
 * usage. Each Sigar-based method opens its own Sigar instance and closes it before returning. On
 * failure, most of these methods log the error and return whatever was filled so far.
 * getNetworkDevicesAndUsage samples each interface's byte counters twice, about a second apart,
 * and finds each interface's default gateway through RouteInfo. updateNICPorts merges
 * Sigar-derived ports into the NIC ports that subclasses supply through getNetworkAdapters,
 * matching them by MAC. getIscsiConnections uses the injected netstatInfo to find connections
 * whose remote end is an iSCSI target's IP and port.
 */
package com.elnoto.v2.discovery.generic;

import com.elnoto.libraries.utils.MathUtils;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.libraries.jsonobjects.NetRoute;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.jsonobjects.NetworkConnection;
import com.elnoto.v2.libraries.jsonobjects.NetworkStats;
import com.elnoto.v2.libraries.jsonobjects.TcpStats;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.hyperic.sigar.NetConnection;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Tcp;

public abstract class NetworkInfo {
	/**
	 * Shared by all instances; most failures here are logged at error level with an empty message
	 * plus the exception.
	 */
	private static Logger log = Logger.getLogger(NetworkInfo.class.getName());
	
	/**
	 * Only getIscsiConnections uses this, so it must be injected before that method is called.
	 */
	@Inject private NetstatInfo netstatInfo;

    /**
     * Retrieves an FQDN for the system.
     * @return the final string that represents the FQDN of the system
     */
    public String getFqdn() {
        // Stays the empty string when Sigar cannot produce an FQDN, so callers get "" rather than
        // null.
        String retVal = "";
        Sigar sigar = new Sigar();
        try {
            retVal = sigar.getFQDN();
        } catch (Exception Ex) {
            log.debug(Ex.getMessage());
        }
        // Close runs in its own try, so a failure while closing cannot replace the FQDN that was
        // already read.
        try {
            sigar.close();
        } catch (Exception ex2) {}
        return retVal;
    }

	/**
	 * Returns a list of connections on the network as
	 * connection objects
	 * @return List of type networkconnection containing all of the network connections
	 */
	@Deprecated
    public List<NetworkConnection> getNetworkConnections() {
        List<NetworkConnection> retVal = new ArrayList<>();

        Sigar sigar = new Sigar();

        try {
            // flags: client, server, tcp, udp, raw and unix connections
            NetConnection[] netConnections = sigar.getNetConnectionList(243);
            for (NetConnection netConnection : netConnections) {
                NetworkConnection networkConnection = new NetworkConnection();
                networkConnection.setLocalAddress(netConnection.getLocalAddress());
                networkConnection.setLocalPort(netConnection.getLocalPort());
                networkConnection.setReceiveQueue(netConnection.getReceiveQueue());
                networkConnection.setRemoteAddress(netConnection.getRemoteAddress());
                networkConnection.setRemotePort(netConnection.getRemotePort());
                networkConnection.setSendQueue(netConnection.getSendQueue());
                networkConnection.setState(netConnection.getState());
                networkConnection.setStateString(netConnection.getStateString());
                networkConnection.setType(netConnection.getType());
                networkConnection.setTypeString(netConnection.getTypeString());
                // One NetworkConnection per Sigar connection, in the order Sigar listed them.
                retVal.add(networkConnection);
            }
        } catch (Exception e) {
            // Entries copied before the failure stay in the list, so a partial list can be
            // returned.
            log.error("", e);
        }

        try {
            if (sigar != null) {
                sigar.close();
            }
        } catch (Exception ex) {}

        return retVal;
    }

	/**
	 * Returns Network statistics
	 * @return {@link NetworkStats}
	 */
	public NetworkStats NetworkStats() {
        // If getNetStat throws, this default-valued object is returned as is.
        NetworkStats retVal = new NetworkStats();
        Sigar sigar = null;
        try {
            sigar = new Sigar();
            NetStat netStat = sigar.getNetStat();
            retVal.AllInboundTotal = netStat.getAllInboundTotal();
            retVal.AllOutboundTotal = netStat.getAllOutboundTotal();
            retVal.TcpBound = netStat.getTcpBound();
            retVal.TcpClose = netStat.getTcpClose();
            retVal.TcpCloseWait = netStat.getTcpCloseWait();
            retVal.TcpClosing = netStat.getTcpClosing();
            retVal.TcpEstablished = netStat.getTcpEstablished();
            retVal.TcpFinWait1 = netStat.getTcpFinWait1();
            retVal.TcpFinWait2 = netStat.getTcpFinWait2();
            retVal.TcpIdle = netStat.getTcpIdle();
            retVal.TcpInboundTotal = netStat.getTcpInboundTotal();
            retVal.TcpLastAck = netStat.getTcpLastAck();
            retVal.TcpListen = netStat.getTcpListen();
            retVal.TcpOutboundTotal = netStat.getTcpOutboundTotal();
            int[] tcpStates = netStat.getTcpStates();
            // Boxes the int[] element by element, keeping length and order; for example [3, 0, 5]
            // becomes {3, 0, 5}.
            retVal.TcpStates = new Integer[tcpStates.length];
            for (int i = 0; i < tcpStates.length; i++) {
                retVal.TcpStates[i] = tcpStates[i];
            }
            retVal.TcpSynReceive = netStat.getTcpSynRecv();
            retVal.TcpSynSent = netStat.getTcpSynSent();
            retVal.TcpTimeWait = netStat.getTcpTimeWait();

        } catch (SigarException e) {
            log.error("", e);
        } finally {
            // sigar is still null here only if the constructor itself failed; otherwise it is
            // closed on both the normal and the exception path.
            if (sigar != null) {
                sigar.close();
            }
        }

        return retVal;
    }

	/**
	 * Returns network route information
	 * @return a collection of Netroutes @see {@link NetRoute NetRoute}
	 */
	public List<NetRoute> RouteInfo() {
        // Returned empty if Sigar fails before the first route is copied.
        List<NetRoute> retVal = new ArrayList<>();

        Sigar sigar = null;
        try {
            sigar = new Sigar();
            org.hyperic.sigar.NetRoute[] netRouteList
                    = sigar.getNetRouteList();

            for (org.hyperic.sigar.NetRoute netRoute : netRouteList) {
                NetRoute toAdd = new NetRoute();
                // Copies each Sigar route field one-to-one; Destination and IfName are what
                // getDefaultGatewayForNicWithIFName matches on.
                toAdd.Destination = netRoute.getDestination();
                toAdd.Flags = netRoute.getFlags();
                toAdd.Gateway = netRoute.getGateway();
                toAdd.IfName = netRoute.getIfname();
                toAdd.Irtt = netRoute.getIrtt();
                toAdd.MTU = netRoute.getMtu();
                toAdd.Mask = netRoute.getMask();
                toAdd.Metric = netRoute.getMetric();
                toAdd.RefCount = netRoute.getRefcnt();
                toAdd.Use = netRoute.getUse();
                toAdd.Window = netRoute.getWindow();
                retVal.add(toAdd);
            }
        } catch (Exception e) {
            log.error("", e);
        } finally {
            if (sigar != null) {
                sigar.close();
            }
        }

        return retVal;
    }

	/**
	 * Returns the TCP stats
	 * @return {@link TcpStats}
	 */
	public TcpStats getTcpStats() {
        // If getTcp fails, the counters keep their defaults and this object is still returned.
        TcpStats retVal = new TcpStats();

        Sigar sigar = new Sigar();

        try {
            Tcp tcp = sigar.getTcp();
            retVal.ActiveOpens = tcp.getActiveOpens();
            retVal.AttemptFails = tcp.getAttemptFails();
            retVal.CurrentEstablished = tcp.getCurrEstab();
            retVal.EstablishedResets = tcp.getEstabResets();
            retVal.InErrors = tcp.getInErrs();
            retVal.InSegments = tcp.getInSegs();
            retVal.OutResets = tcp.getOutRsts();
            retVal.OutSegments = tcp.getOutSegs();
            retVal.PassiveOpens = tcp.getPassiveOpens();
            retVal.RetransmittedSegments = tcp.getRetransSegs();

        } catch (Exception e) {
            log.error("", e);
        }

        try {
            if (sigar != null) {
                sigar.close();
            }
        } catch (Exception ex) {}

        return retVal;
    }

    /**
     * Get the network adapter information of the current host
     * @return List of {@link NIC NICs}
     */
    public abstract Collection<NIC> getNetworkAdapters();

    /**
     * Update the port usage information with the information gotten directly from sigar
     * @param ports collection of sigar ports
     * @param nics List of nics to update
     */
    public void updateNICPorts(Collection<Port> ports, Collection<NIC> nics) {
        // Does nothing if either collection is null; NIC ports without a match in the map are also
        // left untouched.
        if (nics != null && ports != null) {
            HashMap<String, Port> portMap = new HashMap<>();
            for (Port port: ports) {
                if (!(null == port.getIpAddr() || null == port.getMacAddr() || port.getIpAddr().isLoopbackAddress())) {
                    // Keyed by MAC text, so a later Sigar port with the same MAC replaces an
                    // earlier one. Ports with no IP, no MAC or a loopback IP are left out.
                    portMap.put(port.getMacAddr().toString(), port);
                }
            }
            // Traffic counters and MTU are copied unconditionally for a match, while the address
            // fields below are copied only when Sigar gave a usable value.
            for (NIC nic: nics) {
                Collection<Port> nicPorts = nic.getPorts();
                for (Port port: nicPorts) {
                    if (port.getMacAddr() != null) {
                        Port sigarPort = portMap.get(port.getMacAddr().toString());
                        if (sigarPort != null) {
                            port.setTrafficDown(sigarPort.getTrafficDown());
                            port.setTrafficUp(sigarPort.getTrafficUp());
                            port.setTrafficDroppedDown(sigarPort.getTrafficDroppedDown());
                            port.setTrafficDroppedUp(sigarPort.getTrafficDroppedUp());
                            port.setMtu(sigarPort.getMtu());
                            // update some info if it can be pulled from linux commands but not from sigar
                            if (!InetAddressUtils.isMinimum(sigarPort.getIpAddr())) {
                                // The NIC keeps its own IP when InetAddressUtils.isMinimum reports
                                // Sigar's address.
                                port.setIpAddr(sigarPort.getIpAddrStr());
                            }
                            try {
                                // Broadcast address, subnet mask and gateway follow one pattern:
                                // parse Sigar's string and copy it only if parsing gives a
                                // non-null address that isMinimum does not flag. A parse failure
                                // only logs a warning and keeps the NIC's value.
                                InetAddress broadcastAddr = InetAddressUtils.forString(sigarPort.getBroadcastAddr());
                                if (broadcastAddr != null && !InetAddressUtils.isMinimum(broadcastAddr))
                                    port.setBroadcastAddr(sigarPort.getBroadcastAddr());
                            } catch (UnknownHostException uHost) {
                                log.warn("Could not get Broadcast Address");
                            }
                            port.setName(sigarPort.getName());
                            // The MAC has the same text as the lookup key, so only the stored
                            // object is replaced.
                            port.setMacAddr(sigarPort.getMacAddr());
                            try {
                                InetAddress subnetMask = InetAddressUtils.forString(sigarPort.getSubnetMask());
                                if (subnetMask != null && !InetAddressUtils.isMinimum(subnetMask))
                                    port.setSubnetMask(sigarPort.getSubnetMask());
                            } catch (UnknownHostException uHost) {
                                log.warn("Could not get Subnet Mask");
                            }
                            try {
                                InetAddress defaultGateway = InetAddressUtils.forString(sigarPort.getDefaultGateway());
                                if (defaultGateway != null && !InetAddressUtils.isMinimum(defaultGateway))
                                    port.setDefaultGateway(sigarPort.getDefaultGateway());
                            } catch (UnknownHostException eHost) {
                                log.warn("Could not get Default Gateway");
                            }
                            // Sigar reports -1 when the speed is unknown, so the NIC's existing
                            // link speed is kept in that case.
                            if (sigarPort.getLinkSpeed() != -1L) {
                                port.setLinkSpeed(sigarPort.getLinkSpeed());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get's all of the network devices with their respective values
     * @return the list of ports for all network devices with their values
     */
    public List<Port> getNetworkDevicesAndUsage() {
        List<Port> portList = new ArrayList<>();
        // Length of the sampling window between the two counter reads.
        int sleepTime = 1000; //ms

        Sigar sigar = null;
        try {
            sigar = new Sigar();
            String networkDeviceNames[] = sigar.getNetInterfaceList();

            // These four arrays are indexed in parallel with networkDeviceNames: before and after
            // values for received and sent bytes.
            long[] rx = new long[networkDeviceNames.length];
            long[] tx = new long[networkDeviceNames.length];
            long[] rxFinal = new long[networkDeviceNames.length];
            long[] txFinal = new long[networkDeviceNames.length];

            // T1 is taken just before the first pass of reads, so the measured interval covers the
            // whole wait.
            long T1 = System.currentTimeMillis();
            for (int k = 0; k < networkDeviceNames.length; k++) {
                NetInterfaceStat netstat = sigar.getNetInterfaceStat(networkDeviceNames[k]);
                rx[k] = netstat.getRxBytes();
                tx[k] = netstat.getTxBytes();
            }

            // Sleeps in 100 ms steps until the deadline. An interrupt is swallowed and the loop
            // keeps waiting, so the window is never shortened.
            long endTime = System.currentTimeMillis() + sleepTime;
            //So this has to sleep here to get the network information. Irritating.
            //TODO: on the other hand, threading is out because we that we dont know what other threads are
            //hitting the network system, which could skew the values.
            while (System.currentTimeMillis() < endTime) {
                try {
                    Thread.sleep(sleepTime / 10);
                } catch (InterruptedException e) {
                }
            }
            // T2 is taken after the wait and before the second reads, so T2 - T1 is at least 1000
            // ms and includes the time spent reading.
            long T2 = System.currentTimeMillis();

            for (int k = 0; k < networkDeviceNames.length; k++) {
                NetInterfaceStat netstat = sigar.getNetInterfaceStat(networkDeviceNames[k]);
                rxFinal[k] = netstat.getRxBytes();
                txFinal[k] = netstat.getTxBytes();
            }

            //This part is ugly. Do all of this in the update method.
            for (int k = 0; k < networkDeviceNames.length; k++) {
                Port port = new Port();
                NetInterfaceStat netstat = sigar.getNetInterfaceStat(networkDeviceNames[k]);
                NetInterfaceConfig netcfg = sigar.getNetInterfaceConfig(networkDeviceNames[k]);

                // Uses the real elapsed milliseconds rather than sleepTime, so rates account for
                // read overhead. changePerSecond receives the before and after counters for each
                // direction.
                double timeDiffMS = (T2 - T1);
                port.setTrafficDown(MathUtils.changePerSecond(rx[k], rxFinal[k], timeDiffMS));
                port.setTrafficUp(MathUtils.changePerSecond(tx[k], txFinal[k], timeDiffMS));
	            // Totals are the raw cumulative counters from the second sample, not deltas.
	            port.setTrafficTotalDown(rxFinal[k]);
	            port.setTrafficTotalUp(txFinal[k]);
                port.setTrafficDroppedDown(netstat.getRxDropped());
                port.setTrafficDroppedUp(netstat.getTxDropped());
                port.setIpAddr(netcfg.getAddress());
                port.setBroadcastAddr(netcfg.getBroadcast());
                port.setName(netcfg.getDescription());
                port.setMacAddr(netcfg.getHwaddr());
		        // The identifier is the hardware address, the same text used as the MAC.
		        port.setIdentifier(netcfg.getHwaddr());
                port.setSubnetMask(netcfg.getNetmask());
                port.setDeviceType(netcfg.getType());
                port.setMtu(netcfg.getMtu());
                // Each call fetches the full route table through RouteInfo, which opens its own
                // Sigar instance, so this runs once per interface.
                port.setDefaultGateway(getDefaultGatewayForNicWithIFName(networkDeviceNames[k]));
                port.setLinkSpeed((netstat.getSpeed()));
                portList.add(port);
            }

        } catch (SigarException e) {
        } finally {
            if (sigar != null) {
                sigar.close();
            }
        }

        return portList;
    }

    /**
     * Get the default gateway for this device based on the network names and interfaces defined in
     * the ifconfig list
     * @param IFName Interface name from ifconfig list
     * @return String representing the default gateway, or null if it is not found.
     */
    private String getDefaultGatewayForNicWithIFName(String IFName) {
        List<NetRoute> routes = RouteInfo();
        for (NetRoute r : routes) {
            if (r.Destination.equals("0.0.0.0") && IFName.equals(r.IfName)) {
                return r.Gateway;
            }
        }
        return null;
    }

    /**
     * Returns one NetworkConnection per netstat entry whose remote IP and port equal any
     * connection of the given targets. targets must not be null, because its size is read first.
     */
    public Collection<NetworkConnection> getIscsiConnections(Collection<Target> targets) {
        Collection<NetworkConnection> resultItems = new ArrayList<>();
        Collection<NetstatItem> items = netstatInfo.getNetstatInfo();

        //Expect to have on the order of one connection per target, this is not that inefficient.

        List<InetAddress> ipArray = new ArrayList<>(targets.size());
        List<Integer> portArray = new ArrayList<>(targets.size());
        int i = 0;
        // ipArray and portArray stay index-aligned: slot n holds one target connection's IP and
        // port. Null targets, and targets without connections, add nothing.
        for (Target target : targets) {
            if (target != null && target.getConnections() != null) {
                Collection<Target.Connection>  connections = target.getConnections();
                for (Target.Connection connection : connections) {
                	try {
						ipArray.add(InetAddressUtils.forString(connection.targetIp));
					} catch (UnknownHostException e) {
						// A null is added for an unparseable IP so the two lists stay aligned; the
						// match loop skips null slots.
						ipArray.add(null);
					}
	                portArray.add(connection.targetPort);
                }
            }
            i++;
        }

        for (NetstatItem item : items) {
            if (item.getNetDevIp() != null && item.getNetDevPort() != null) {
                InetAddress inetCurrent = null;
                inetCurrent = item.getNetDevIp();

                for (i = 0; i < ipArray.size(); i++) {
                    // The Integer port is widened into a Long because the netstat port is a Long,
                    // and Integer.equals(Long) is always false. For example, target port 3260
                    // becomes 3260L and matches a netstat port of 3260L.
                    if (ipArray.get(i) != null && ipArray.get(i).equals(inetCurrent) && portArray.get(i) != null && (new Long(portArray.get(i))).equals(item.getNetDevPort())) {
                        NetworkConnection connection = new NetworkConnection();
                        connection.setLocalAddress(item.getHostIp());
                        connection.setLocalPort(item.getHostPort());
                        connection.setRemoteAddress(item.getNetDevIp());
                        connection.setRemotePort(item.getNetDevPort());
                        connection.setStateString(item.getState());
                        resultItems.add(connection);
                        // Stops at the first matching target, so each netstat entry is added at
                        // most once even if several targets share the IP and port.
                        break;
                    }
                }
            }
        }

        return resultItems;
    }
}
