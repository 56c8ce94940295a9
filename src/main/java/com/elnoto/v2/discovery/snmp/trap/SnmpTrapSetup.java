/*
 * Keeps one SnmpTrapReceiver per local IPv4 address, all on the same trap port, and reconciles
 * that set each time setup runs. The IP-to-receiver map lives in the static PersistentObjects
 * holder so it survives between calls; setup reads the port from configuration or takes it from
 * the caller, lists the machine's addresses, then starts, restarts or stops receivers to match.
 * tearDownSnmpTraps stops every receiver and empties the map. A caller-given port is treated as a
 * test run: the set is rebuilt on that port and afterwards rebuilt on the configured port.
 */
package com.elnoto.v2.discovery.snmp.trap;

import com.elnoto.db.config.ConfigDao;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped
public class SnmpTrapSetup {
    private static Logger log = Logger.getLogger(SnmpTrapSetup.class.getName());

    /**
     * Static, so the map is shared by every SnmpTrapSetup instance; it stays null until the first
     * setup or teardown stores one.
     */
    public static class PersistentObjects {
        private static Map<String, SnmpTrapReceiver> trapReceiverList;

        public static Map<String, SnmpTrapReceiver> getSnmpTrapReceiverList() {
            return trapReceiverList;
        }

        public static void setSnmpTrapRecieverList(Map<String, SnmpTrapReceiver> trapReceiverList) {
            PersistentObjects.trapReceiverList = trapReceiverList;
        }
    }

    @Inject
    private ConfigDao configDao;

    public void tearDownSnmpTraps() {
        log.debug("Tearing Down SNMP Traps");
        Map<String, SnmpTrapReceiver> ipToTrap = PersistentObjects.getSnmpTrapReceiverList();
        // A null map means nothing has been set up yet, so there is nothing to stop.
        if (ipToTrap == null) return;

        for (SnmpTrapReceiver trap : ipToTrap.values()) {
            trap.stopListening();
            log.debug("Tore down: " + trap.toString());
        }

        ipToTrap.clear();
        PersistentObjects.setSnmpTrapRecieverList(ipToTrap);
    }

    public boolean setUpSnmpTrapsListening() {
        return setUpSnmpTrapsListening(null);
    }

    /**
     * Returns true only when every collected local address ends up with a receiver in the map.
     */
    public boolean setUpSnmpTrapsListening(Integer specifiedPortNum) {
        Integer portNum = null;
        Boolean isTestRun = false;
        log.debug("SNMP Trap Port: " + specifiedPortNum);

        if (specifiedPortNum == null) {
            try {
                // A missing key or non-numeric value leaves portNum null; a stored "162" gives
                // port 162.
                portNum = Integer.parseInt(configDao.getValueByKey("CONFIG_SNMP_TRAP_PORT"));
            } catch (Exception e) {
            }
        }
        else {
            portNum = specifiedPortNum;
            isTestRun = true;
        }

        // Without a usable port all existing receivers are stopped; before a test run they are
        // stopped so every receiver is recreated on the test port.
        if (portNum == null || isTestRun) {
            tearDownSnmpTraps();
        }

        if (portNum == null) return false;
        log.debug("");

        // Collect the local IPv4 addresses
        Set<String> ipList = new HashSet<>();
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();

            for (; e.hasMoreElements(); ) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration ee = n.getInetAddresses();

                for (; ee.hasMoreElements(); ) {
                    InetAddress i = (InetAddress) ee.nextElement();
                    String ip = i.getHostAddress();

                    // Addresses starting with "0" and any containing a colon (IPv6) are skipped,
                    // so only IPv4 addresses are kept; an interface error leaves whatever was
                    // collected before it.
                    if (!ip.startsWith("0") && !ip.contains(":")) {
                        ipList.add(ip);
                    }
                }
            }
        } catch (Exception e) {
        }

        // Get the traps we were listening on
        Map<String, SnmpTrapReceiver> ipToTrap = PersistentObjects.getSnmpTrapReceiverList();
        if (ipToTrap == null) {
            ipToTrap = new HashMap<>();
        }

        // Compile lists of traps to kill, restart or start
        List<SnmpTrapReceiver> trapsToKill = new ArrayList<>();
        List<SnmpTrapReceiver> trapsToRestart = new ArrayList<>();
        List<SnmpTrapReceiver> trapsToStart = new ArrayList<>();

        // Receivers whose IP is gone are stopped; those on a current IP are recreated when not
        // running or bound to another port, e.g. a receiver on 162 after the configured port
        // became 1162.
        for (SnmpTrapReceiver trap : ipToTrap.values()) {
            if (!ipList.contains(trap.getIpAddr())) {
                trapsToKill.add(trap);
            }
            else {
                if (!trap.isRunning() || !portNum.equals(trap.getPort())) {
                    trapsToRestart.add(trap);
                }
            }
        }

        for (String ip : ipList) {
            if (!ipToTrap.containsKey(ip)) {
                // New receivers enter the map only after startListening returns without an
                // exception.
                trapsToStart.add(new SnmpTrapReceiver(ip, portNum));
            }
        }

        // Start traps we should
        for (SnmpTrapReceiver trap : trapsToStart) {
            try {
                trap.startListening();
                ipToTrap.put(trap.getIpAddr(), trap);
            } catch (IOException | SnmpTrapReceiver.TrapAlreadyListeningException ex) {
                log.debug("ERROR - We're already listening on "  + trap);
            }
        }

        // Restart traps we should
        for (SnmpTrapReceiver trap : trapsToRestart) {
            try {
                // A stopped receiver cannot start again, so a new one is built for the same IP; if
                // its start fails that IP stays out of the map.
                trap.stopListening();
                ipToTrap.remove(trap.getIpAddr());
                SnmpTrapReceiver newTrap = new SnmpTrapReceiver(trap.getIpAddr(), portNum);
                newTrap.startListening();
                ipToTrap.put(newTrap.getIpAddr(), newTrap);
            } catch (IOException | SnmpTrapReceiver.TrapAlreadyListeningException ex) {
                log.debug("ERROR - We're already listening on "  + trap);
            }
        }

        // Kill traps we should
        for (SnmpTrapReceiver trap : trapsToKill) {
            trap.stopListening();
            ipToTrap.remove(trap.getIpAddr());
        }

        // Remember the traps we stopped and started for next time
        PersistentObjects.setSnmpTrapRecieverList(ipToTrap);

        // Print out listening ips
        log.debug("SNMP Trap Reciever Enabled for: ");
        for (SnmpTrapReceiver trap : ipToTrap.values()) {
            log.debug("\t" + trap.getIpAddr() + ":" + trap.getPort());
        }

        // Determine Success
        boolean success = true;
        // E.g. three local addresses with one failed bind leave two map entries, so success is
        // false.
        if (ipList.size() != ipToTrap.size()) success = false;

        // After a test run, go back to listening on the configured port
        if (isTestRun) {
            tearDownSnmpTraps();
            setUpSnmpTrapsListening();
        }

        return success;
    }

}
