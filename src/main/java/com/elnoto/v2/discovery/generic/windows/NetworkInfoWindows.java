/*
 * Builds the list of network cards on a Windows host by joining two WMI queries, the
 * Win32_NetworkAdapter rows and the NET-class Win32_PnPSignedDriver rows, on the PnP device ID.
 * Each joined adapter becomes a Port, and ports whose IDs are equal up to the last '&' are grouped
 * under one NIC. IP, broadcast and subnet values come from Java's NetworkInterface list, matched
 * to the WMI adapter Name by display name. Off Windows, or when WMI reports it is not on Windows,
 * the result is an empty list.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class NetworkInfoWindows extends NetworkInfo {
    private static Logger log = Logger.getLogger(NetworkInfoWindows.class.getName());

    @Override
    public Collection<NIC> getNetworkAdapters() {
        Collection<NIC> resultItems = new ArrayList<>();

        if(SystemUtils.IS_OS_WINDOWS) {
            // Indexed by the numeric NetConnectionStatus value WMI reports, so index 2 is
            // "Connected"; codes outside 0 to 12 are handled where the lookup is made.
            String[] statuses = new String[]{
                    "Disconnected",
                    "Connecting",
                    "Connected",
                    "Disconnecting",
                    "Hardware not present",
                    "Hardware disabled",
                    "Hardware malfunction",
                    "Media disconnected",
                    "Authenticating",
                    "Authentication succeeded",
                    "Authentication failed",
                    "Invalid address",
                    "Credentials required"
            };

            Collection<WmiObject> wmiNetworkAdapters = new ArrayList<>();
            Collection<WmiObject> wmiPNPSignedDriver = new ArrayList<>();
            // If the first query throws NotWindowsException, the second one is not run and the
            // method returns the empty list.
            try {
                wmiNetworkAdapters = WmiUtils.getQueryResults("select * from Win32_NetworkAdapter");
                wmiPNPSignedDriver = WmiUtils.getQueryResults("select * from win32_pnpsigneddriver where DeviceClass = \"NET\"");
            } catch (WmiUtils.NotWindowsException e) {
                return resultItems;
            }

            HashMap<String, WmiObject> adapterItems = new HashMap<>();
            HashMap<String, WmiObject> driverItems = new HashMap<>();
            HashMap<String, NIC> nicMap = new HashMap<>();

            // Keeps an adapter if it has Description, MACAddress, PNPDeviceID and
            // NetConnectionStatus and is either physical or has no PhysicalAdapter value. Because
            // && binds tighter than ||, any adapter whose Description contains "Cluster Virtual
            // Adapter" is also kept even when the other fields are missing. A later row with the
            // same PNPDeviceID replaces an earlier one.
            for(WmiObject adapter : wmiNetworkAdapters) {
                if (adapter.get("Description") != null &&
                        adapter.get("MACAddress") != null &&
                        adapter.get("PNPDeviceID") != null &&
                        adapter.get("NetConnectionStatus") != null &&
                        (adapter.get("PhysicalAdapter") == null || adapter.get("PhysicalAdapter").equals("true")) ||
                        FormatUtils.castToString(adapter.get("Description")).contains("Cluster Virtual Adapter")) {
                    adapterItems.put((String)adapter.get("PNPDeviceID"), adapter);
                }
            }

            // Drivers are keyed by DeviceID so they can be looked up with an adapter's
            // PNPDeviceID; rows lacking a Description or DeviceID are dropped.
            for(WmiObject driver : wmiPNPSignedDriver) {
                if (driver.get("Description") != null &&
                    driver.get("DeviceID") != null) {
                    driverItems.put((String)driver.get("DeviceID"), driver);
                }
            }


            Map<String, NetworkInterface> networkInterfaceMap = new HashMap<>();
            try {

                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    log.info("Got NetworkInterface: " + networkInterface.getDisplayName() + " @ " + networkInterface.getIndex() +
                            " = " + networkInterface.getInetAddresses());
                    // Keyed by display name, so when two interfaces share a display name only the
                    // last one stays.
                    networkInterfaceMap.put(networkInterface.getDisplayName(), networkInterface);
                }
            }
            catch(SocketException e) {
                // If enumeration fails the map stays partial or empty, and the ports built below
                // simply get no IP data.
                log.info("Exception getting network interfaces");
            }

            // Only adapters with a matching driver row become ports; an adapter without one is
            // skipped entirely.
            for(String uniqueId : adapterItems.keySet()) {
                if(driverItems.containsKey(uniqueId)) {
                    WmiObject adapterPNP = driverItems.get(uniqueId);
                    WmiObject adapterPort = adapterItems.get(uniqueId);
                    // Skips RAS Async Adapter entries and anything with no MAC address.
                    if ((adapterPort.get("Description") == null || !((String) adapterPort.get("Description")).contains("RAS Async Adapter")) &&
                            adapterPort.get("MACAddress") != null) {
                        String adapterId = uniqueId;
                        // Cuts the ID at the last '&' so sibling ports of one card share a NIC
                        // key: "ABC\X&Y&01" and "ABC\X&Y&02" both become "ABC\X&Y". An ID without
                        // '&' is used whole.
                        int lastAmpersand = adapterId.lastIndexOf("&");
                        if (lastAmpersand > -1) {
                            adapterId = adapterId.substring(0, lastAmpersand);
                        }

                        // The first port met in the map's iteration order fixes the card's
                        // manufacturer, driver version and description.
                        NIC nic = nicMap.get(adapterId);
                        if (nic == null) {
                            nic = new NIC();
                            nic.setPnpDeviceId(adapterId);
                            nic.setIdentifier(adapterId);
                            nic.setName((String) adapterPort.get("Name"));
                            nic.setManufacturer((String) adapterPort.get("Manufacturer"));
                            nic.setDriverVersion((String) adapterPNP.get("DriverVersion"));
                            nic.setDescription((String) adapterPort.get("Description"));
                            nicMap.put(adapterId, nic);
                        }
                        else {
                            // For later ports the NIC keeps the alphabetically smallest name. With
                            // "Ethernet 2" stored and "Ethernet" arriving, compareTo is positive,
                            // so the name becomes "Ethernet". A null stored name is never
                            // replaced.
                            if(adapterPort.get("Name") != null && nic.getName() != null && nic.getName().compareTo((String)adapterPort.get("Name")) > 0) {
                                nic.setName((String) adapterPort.get("Name"));
                            }
                        }

                        Port port = new Port();
                        port.setName((String) adapterPort.get("Name"));
                        port.setMacAddr((String) adapterPort.get("MACAddress"));
                        port.setPnpDeviceId(uniqueId);

                        // InterfaceIndex only gates the lookup and appears in the logs; the match
                        // itself compares the WMI Name with the Java display name.
                        if (adapterPort.get("InterfaceIndex") != null) {
                            log.info("Trying to get NetworkInterface for " + adapterPort.get("Name") + "@" + adapterPort.get("InterfaceIndex"));
                            try {
                                // Match networkInterfaceMap by interface name.
                                NetworkInterface networkInterface = networkInterfaceMap.get(adapterPort.get("Name"));
                                if(networkInterface != null){
                                    List<InterfaceAddress> ifAddrs = networkInterface.getInterfaceAddresses();
                                    if (!ifAddrs.isEmpty()) {
                                        // TODO: Is it OK to set this to the first address? What if there are multiple IP address associated with a single port?
                                        port.setIpAddr(ifAddrs.get(0).getAddress());
                                        // The broadcast is null for IPv6 addresses, and in that
                                        // case the port keeps no broadcast address.
                                        InetAddress broadcast = ifAddrs.get(0).getBroadcast();
                                        if (broadcast != null) {
                                            port.setBroadcastAddr(broadcast.getHostAddress());
                                        }
                                        // The prefix length, such as 24, is turned into a mask by
                                        // InetAddressUtils; a null result leaves the mask unset.
                                        InetAddress subnet = InetAddressUtils.toSubnetMask(ifAddrs.get(0).getAddress(), ifAddrs.get(0).getNetworkPrefixLength());
                                        if (subnet != null) {
                                            port.setSubnetMask(subnet.getHostAddress());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure here only loses the address data; the port is still
                                // added to the NIC.
                                log.warn("Could not get IP by NetworkInterface for index: " + adapterPort.get("InterfaceIndex"), e);
                            }
                        }
                        if (adapterPort.get("NetConnectionStatus") != null) {
                            String connectionStatus = (String) adapterPort.get("NetConnectionStatus");
                            try {
                                // The status code is used as an index. "2" gives "Connected" and
                                // sets online to true. "13" or a non-numeric value falls into the
                                // catch, which keeps the raw text as the status and leaves online
                                // unset.
                                String portStatus = statuses[Integer.parseInt(connectionStatus)];
                                port.setStatus(portStatus);
                                port.setOnline(portStatus.toLowerCase().equals("connected"));
                            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                                port.setStatus(connectionStatus);
                            }
                        }

                        nic.addPort(port);
                    }
                }
            }

            // Returns the values view of nicMap, one entry per trimmed device ID.
            resultItems = nicMap.values();
        }

        return resultItems;
    }
}
