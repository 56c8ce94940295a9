/*
 * Collects a network switch's identity, per-port state and traffic over SNMP and packs the results
 * into a SwitchSNMPItem. checkUP probes the port MAC table, retrying, and parseResponse with the
 * manufacturer lookup decides whether the device counts as a switch. fillSNMPSwitch walks the
 * forwarding tables once per VLAN community to tie each learned MAC to a bridge port, an interface
 * index and a name, with a second table as fallback. It then hands those items to addPortsMacs,
 * which builds the ports, before addSwitchDetails adds chassis and PoE data. The item's current
 * read community is shared state that each stage reads when building requests.
 */
package com.elnoto.v2.discovery.snmp;

import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.db.oid.OidDao;
import com.elnoto.db.oid.OidDto;
import com.elnoto.db.switchconfig.SwitchConfigDto;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.MathUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.ValueDescState;
import com.elnoto.v2.libraries.jsonobjects.SwitchSNMPItem;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.RuntimeService;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * One shared instance serves callers; per-call data lives in locals and the passed SwitchSNMPItem,
 * so the fields are only constants, the logger and looked-up collaborators.
 */
@ApplicationScoped
@Default
public class SwitchDetailsService {

	/**
	 * Root of the VLAN table walked by getVLANNumbers; each returned OID ends in ".1.<vlan>", and
	 * that suffix becomes the VLAN name appended to the community string.
	 */
	private static final String VLANOID = "1.3.6.1.4.1.9.9.46.1.3.1.1.2";
	private static Logger log = Logger.getLogger(SwitchDetailsService.class.getName());
    
	/**
	 * Looked up from BeanHolder when the instance is built, so it is already set when any method
	 * runs; every request built from a SwitchSNMPItem goes through it.
	 */
	private SnmpService snmpService = BeanHolder.getBean(SnmpService.class);
	
	/**
	 * Indexed by the raw interface status minus one: a reported 2 selects index 1, "down (2)".
	 * Only values 1 to 7 have an entry; any other value throws an index exception inside
	 * addPortsMacs.
	 */
	private static final String[] PORTSTATUSSTRING = {"up (1)", "down (2)", "testing (3)", "unknown (4)",
		"dormant (5)", "notPresent (6)", "lowerLayerDown (7)"};
	
	private static final String MAC_OID = "1.3.6.1.2.1.17.4.3.1.1";
	private static final String VLANTOBRIDGEPORTOID = "1.3.6.1.2.1.17.4.3.1.2";
	private static final String BRIDGE_PORT_TO_IF_INDEX_OID = "1.3.6.1.2.1.17.1.4.1.2";
	private static final String IFPORTTOPORTNAMEOID = "1.3.6.1.2.1.31.1.1.1.1";
	private static final String IFPORTTOLINKSPEED = "1.3.6.1.2.1.2.2.1.5";
    private static final String DESCRIPTION_OID = "1.3.6.1.2.1.1.1.0";
    private static final String UPTIME_OID = "1.3.6.1.2.1.1.3"; // 1.3.6.1.2.1.2.2.1.9 is ifLastChange
    private static final String SYSTEM_UPTIME_OID = "1.3.6.1.2.1.25.1.1"; // system uptime oid
    private static final String SWITCH_NAME_OID = "1.3.6.1.2.1.1.5";
    private static final String PETH_MAIN_OID = "1.3.6.1.2.1.105.1.3.1.1.3";
    private static final String PETH_MAIN_POWER_AVAILABLE = "1.3.6.1.2.1.105.1.3.1.1.2";
    private static final String PETH_MAIN_POWER_CONSUMPTION = "1.3.6.1.2.1.105.1.3.1.1.4";
    private static final String PORT_POE_STATUS = "1.3.6.1.2.1.105.1.1.1.6";
    private static final String ENTITY_PHYSICAL_CLASS_OID = "1.3.6.1.2.1.47.1.1.1.1.5";
    /**
     * Physical class value addSwitchDetails looks for; the first entity reporting it supplies the
     * index whose serial number is stored.
     */
    private static final int CHASSIS_PHYSICAL_ID = 3;
    private static final String ENTITY_VENDOR_SERIAL_OID = "1.3.6.1.2.1.47.1.1.1.1.11";
	/**
	 * These four constants carry a leading dot while the walk results do not, so addPortsMacs
	 * drops the first character with subSequence(1, length) before stripping the prefix from each
	 * row. PORTMACOID is also the table checkUP probes.
	 */
	private static final String CONNECTIONSTATUSOID = ".1.3.6.1.2.1.2.2.1.8";
	private static final String NETINOID =".1.3.6.1.2.1.2.2.1.10";
	private static final String NETOUTOID =".1.3.6.1.2.1.2.2.1.16";
	private static final String PORTMACOID =".1.3.6.1.2.1.2.2.1.6";
	// IF TYPE
	private static final String PORTNUM_TO_IFTYPE = "1.3.6.1.2.1.2.2.1.3";
	// Extra port information
	private static final String PORT_DEVICE_ABSENT_COUNTER = "1.3.6.1.2.1.105.1.1.1.8";
	private static final String PORT_INVALID_SIGNATURE_COUNTER = "1.3.6.1.2.1.105.1.1.1.11";
	private static final String PORT_POWER_DENY_COUNTER = "1.3.6.1.2.1.105.1.1.1.12";
	private static final String PORT_OVERLOAD_COUNTER = "1.3.6.1.2.1.105.1.1.1.13";
	private static final String PORT_SHORT_COUNTER = "1.3.6.1.2.1.105.1.1.1.14";
	// Packet counters
	private static final String PORT_SUBLAYER_PROMOTED_UNADDRESSED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.11";  // ifInUcastPkts
	private static final String PORT_SUBLAYER_PROMOTED_ADDRESSED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.12"; 	// ifInNUcastPkts
	private static final String PORT_INBOUND_ERROR_FREE_DROPPED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.13"; 	// ifInDiscards
	private static final String PORT_INBOUND_ERRORED_DROPPED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.14";     	// ifInErrors
	private static final String PORT_UPPERLAYER_PROMOTED_UNADDRESSED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.17";  // ifOutUcastPkts
	private static final String PORT_UPPERLAYER_PROMOTED_ADDRESSED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.18"; 	// ifOutNUcastPkts
	private static final String PORT_OUTBOUND_ERROR_FREE_DROPPED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.19"; 	// ifOutDiscards
	private static final String PORT_OUTBOUND_ERRORED_DROPPED_PACKET_COUNT = "1.3.6.1.2.1.2.2.1.20";     	// ifOutErrors	
	/**
	 * Upper bound on checkUP attempts; the loop ends early on the first attempt that yields an
	 * item, so at most five probes are sent.
	 */
	private static final Integer RETRIES = 5;
	
	/**
	 * Walked only by tryHPSwitchSnmpData; each row's OID ends in six decimal MAC bytes and its
	 * value is the interface index.
	 */
	private static final String HP_BRIDGE_TO_MAC = "1.3.6.1.2.1.17.7.1.2.2.1.2";
	
	
	OidDao oidDao = BeanHolder.getBean(OidDao.class);
	
	/**
	 * Injected by the container, unlike the two BeanHolder lookups; isSwitch is its only user
	 * here.
	 */
	@Inject
	private ManufacturerDao manufacturerDao;
	
    // Function for getting a community string for a particular vlan
    private static String getCommStringFromVLAN(String vlanName, String baseCommString) {
         // An empty VLAN name means the base community itself; otherwise the VLAN is appended
         // after "@", so "public" and VLAN "10" give "public@10". getVLANNumbers always ends its
         // list with "", which makes every per-VLAN loop also query with the plain base string.
         if (vlanName.equals(""))
             return baseCommString;
         else 
             return baseCommString + "@" + vlanName;
    }
        
	/**
	 * Reads the port MAC table, retrying up to RETRIES times until parseResponse accepts an
	 * answer, and returns that item or null when every attempt got no binding or a rejected MAC.
	 * With forceDetectonAsSwitch true any non-empty MAC is accepted even without a switch
	 * manufacturer match. The declared IOException propagates to the caller.
	 */
	public SwitchSNMPItem checkUP(SwitchConfigDto switchToCheck, Boolean forceDetectonAsSwitch) throws IOException {
		boolean isUp = false;
		SwitchSNMPItem switchSNMPItem = null;
		Snmpv2Request snmpv2Request;
		Snmpv3Request snmpv3Request;

		for (int k = 0; !isUp && k < RETRIES; k++) {
			// Anything other than SNMPv2 takes the SNMPv3 branch, whose request is given the auth
			// and privacy protocols but no community string.
			if (switchToCheck.getProbeType().equals(SnmpDefinitions.ProbeType.SNMPv2)) {
				snmpv2Request = new Snmpv2Request();
				snmpv2Request.setIpAddress(switchToCheck.getIp());
				snmpv2Request.setPort(switchToCheck.getPort());
				snmpv2Request.setCommunity(switchToCheck.getCommString());
				snmpv2Request.setOID(PORTMACOID);
				VariableBinding vb = snmpService.checkUp(snmpv2Request);
				if (vb != null) {
					switchSNMPItem = parseResponse(vb, switchToCheck, forceDetectonAsSwitch);
				if (switchSNMPItem != null) {
					isUp = true;
					}
				}                
			}
            else {
                snmpv3Request = new Snmpv3Request();
                snmpv3Request.setIpAddress(switchToCheck.getIp());
                snmpv3Request.setPort(switchToCheck.getPort());
                snmpv3Request.setOID(PORTMACOID);
                snmpv3Request.setAuthProtocol(switchToCheck.getAuthProtocol());
                snmpv3Request.setPrivacyProtocol(switchToCheck.getPrivacyProtocol());
                              
                VariableBinding variable = snmpService.checkUp(snmpv3Request);
                if (variable != null) {
                	switchSNMPItem = parseResponse(variable, switchToCheck, forceDetectonAsSwitch);
                	if (switchSNMPItem != null) {
                		isUp = true;
                	}
                }
            }
		}
		return switchSNMPItem;
	}
	
	/**
	 * Accepts the binding only if its first text line carries a usable MAC, taken as the trimmed
	 * text after the first "=". An empty or zeroed MAC gives null; a MAC whose manufacturer has
	 * type SWITCH yields an item carrying that name, and with forcing on an unmatched MAC still
	 * yields an item with a null manufacturer plus a tracker event.
	 */
	public SwitchSNMPItem parseResponse(VariableBinding vb, SwitchConfigDto switchToCheck, Boolean forceDetectonAsSwitch ) {
		if (vb == null)
			return null;
		
		log.info("VB: "+vb.toString());
		
		// Only the first line is used, so a multi-line binding text contributes just its first
		// entry; the text after its first "=" is taken as the MAC.
		String line1 = vb.toString().split("\n")[0];
		log.info("debug line: "+line1);
		
		String mac = line1.split("=")[1].trim();
		log.info("Switch IP : "+switchToCheck.getIp()+" debug mac: "+mac);
		
		if (mac == null || mac.isEmpty() || mac.equals("00:00:00:00:00:00"))
			return null;
			
		String manufacturer = isSwitch(new MacAddress(mac));
		if (manufacturer != null || forceDetectonAsSwitch) {
			SwitchSNMPItem item = new SwitchSNMPItem(switchToCheck.getIp());
			item.setMacAddress(mac);
			item.setManufacturer(manufacturer);
			if(manufacturer == null){
				RockonTracker.addEvent(new Events("New Switch Mac Detected", "2398444293", "info", "New MAC: " + mac));
			}
			return item;
		}
		return null;
	}
    
    
    
	/**
	 * Returns the manufacturer name only when the DAO knows the MAC and classes it as a switch; an
	 * unknown MAC and a known maker of another device type both give null.
	 */
	private String isSwitch(MacAddress mac) {
		Manufacturer manufacturer = manufacturerDao.getManufacturer(mac); 
		if (manufacturer != null && manufacturer.type == Manufacturer.DeviceType.SWITCH)
				return manufacturer.name;
		return null;
	}
    
	
	
	/**
	 * Builds the full switch record in a fixed order: reachability, VLAN list, MAC to bridge port,
	 * bridge port to interface, optional HP fallback, interface names, then addPortsMacs and
	 * addSwitchDetails. An unreachable switch or an IOException returns early with only connection
	 * settings; later failures are logged and the partial item is still returned.
	 */
	public SwitchSNMPItem fillSNMPSwitch(SwitchConfigDto switchDto) {
        // Gather info for logging
		SwitchSNMPItem switchItem = new SwitchSNMPItem();
		
		InetAddress ipAddress = switchDto.getIp();
        String origMac =null;
        // origMac stays null when the config has no MAC; it is the value used for unreachable
        // switches and when addPortsMacs finds no port MAC.
        if (switchDto.getMacAddr() != null)
            origMac = switchDto.getMacAddr().getMacAddr();
        String baseCommunityString = switchDto.getCommString();
        Integer port = switchDto.getPort();
        
        switchItem.setIpAddress(ipAddress);
        switchItem.setSnmpPort(port);
        switchItem.setProbeType(switchDto.getProbeType());
        switchItem.setSnmpReadCommunity(baseCommunityString);
        
        // SNMPv3 settings are copied only for v3 probes, so requests later built by
        // switchItem.getSnmpRequest carry them.
        if (switchItem.getProbeType().equals(SnmpDefinitions.ProbeType.SNMPv3)) {
            switchItem.setAuthProtocol(switchDto.getAuthProtocol());
            switchItem.setPrivacyProtocol(switchDto.getPrivacyProtocol());
        }
        String debugSwitchName = ipAddress.getHostAddress()+"|"+origMac+"|"+baseCommunityString+"|"+port;
         
        try {
        	log.info("About to check if switch "+debugSwitchName+" is up.");
            // Forcing detection here means a reachable device with any non-empty MAC counts as up,
            // whatever its manufacturer; the returned item is discarded and only whether it is
            // null matters.
            if (checkUP(switchDto, true) == null) {
            	log.info("Switch "+debugSwitchName+" is not up");
            	switchItem.setIsReachable(false);
            	switchItem.setMacAddress(origMac);
                log.info("Switch "+debugSwitchName+" is down at "+ipAddress.getHostAddress());
                return switchItem;
            }
            log.info("Switch is up: "+debugSwitchName);
            switchItem.setIsReachable(true);
        } catch (IOException ex) {
            log.error("Exception checking if switch is up", ex);
            // On IOException the item is returned with reachability never set, unlike the
            // unreachable branch, which sets it false and fills in the configured MAC.
            return switchItem;
        }

        String logName = SwitchDetailsService.class.getSimpleName()+"#fillSNMPSwitch "+switchDto.getIp();
		RuntimeService runtimeService = new RuntimeService();
        runtimeService.startTimer(logName);

		log.info("Running fillSNMPSwitch for "+ipAddress.getHostAddress());
		List<SnmpPortDataItem> portDataItems = new ArrayList<>();
        List<String> vlanNumbers = getVLANNumbers(switchItem);

		log.info(String.format("Vlans found for %s: %d", ipAddress.getHostAddress(), vlanNumbers.size()));
		runtimeService.printTime(logName, "After grabbing VLAN numbers");

		// Allocate port data into a structure & model that can be used throughout the function
		long waitingTimeForVlanMac = 0;
		// Keys are the raw trimmed MAC strings, so a MAC seen on several VLANs is kept once,
		// tagged with the first VLAN that reported it; VLAN order follows getVLANNumbers with the
		// base community last.
		Set<String> macSet = new HashSet<>();
        for(String vlName : vlanNumbers) { // Loop through all VLANs to get all mac addresses	        	
			// getSnmpRequest builds from the item's current read community, so each VLAN pass sets
			// it before walking; the base string is put back after the loop.
			switchItem.setSnmpReadCommunity(getCommStringFromVLAN(vlName, baseCommunityString));
			// The per-VLAN walk time is summed only for the log line after the loop.
			long t1 = System.currentTimeMillis();
            List<String> macAddressStrings = snmpService.getSnmpWalk(switchItem.getSnmpRequest(MAC_OID));
			long t2 = System.currentTimeMillis();
			waitingTimeForVlanMac += (t2-t1);
            for (String macAddressString : macAddressStrings) {
                String[] splitMac = macAddressString.split("="); 
                // Each walk row looks like "<oid> = <mac>"; the value is the MAC text, and the
                // OID's last six numbers, extracted by parseIntMAC, are the same MAC in decimal,
                // used below as the key into the bridge-port table.
                String hexMAC = splitMac[1].trim(); 
				if (!macSet.contains(hexMAC)) {
					macSet.add(hexMAC);

					SnmpPortDataItem item = new SnmpPortDataItem();
					item.switchIP = ipAddress;
					item.hexMac = hexMAC.toUpperCase();
					// An OID text ending "...17.4.3.1.1.0.17.34.51.68.85 " gives intMac
					// "0.17.34.51.68.85".
					item.intMac = parseIntMAC(splitMac[0]).trim();
					item.vlan = vlName;
					portDataItems.add(item);
				}
            }
		}

		// The next two loops set their own community per VLAN and the base string is restored
		// again only after interface names are gathered.
		switchItem.setSnmpReadCommunity(baseCommunityString);
		log.info(String.format("Ports found for %s: %d", ipAddress, portDataItems.size()));
		runtimeService.printTime(logName,"After grabbing MAC addresses for each VLAN (waited "+waitingTimeForVlanMac+" ms)");

		// 2. Get all the bridge ports
		int waitingTime = 0;
		int countMatched = 0;
        for(String vlName : vlanNumbers) {

            switchItem.setSnmpReadCommunity(getCommStringFromVLAN(vlName, baseCommunityString));
			long st1 = System.currentTimeMillis();
            List<String> VlantoBridgePortStrings = snmpService.getSnmpWalk(switchItem.getSnmpRequest(VLANTOBRIDGEPORTOID));
			long st2 = System.currentTimeMillis();
			waitingTime += (st2-st1);

			// Grab (intMac,bridgePort) information into a hashmap
			Map<String, String> intMacMapToBridgePortString = new HashMap<>();
			// intMac | bridgePort
			String INT_MAC_GRABBING_REGEX = "(\\d{1,4}[.]\\d{1,4}[.]\\d{1,4}[.]\\d{1,4}[.]\\d{1,4}[.]\\d{1,4}) = (\\d{1,3})";
			// The regex takes the six dot-separated decimals directly before " = " and up to three
			// value digits: "...17.4.3.1.2.0.17.34.51.68.85 = 12" yields key "0.17.34.51.68.85"
			// and bridge port "12". Rows that do not match are ignored.
			Pattern intMacPattern = Pattern.compile(INT_MAC_GRABBING_REGEX);
			for (String bridgeString : VlantoBridgePortStrings) {
				Matcher matchHelper = intMacPattern.matcher(bridgeString);
				if (matchHelper.find()) {
					String intMac = matchHelper.group(1);
					String bridgePort = matchHelper.group(2);
					intMacMapToBridgePortString.put(intMac, bridgePort);
				}
			}

			// Match the ports up with their bridgePorts
			for (SnmpPortDataItem item : portDataItems) {
				// Skip if bridgePort is already set
				if (item.bridgePort != null)
					continue;
				else {
					// A lookup that misses leaves null, so the item stays eligible and is retried
					// against each later VLAN's table until one supplies a bridge port.
					item.bridgePort = intMacMapToBridgePortString.get(item.intMac);
					countMatched++;
				}
			}
		}

		log.info(String.format("BridgePorts matched for %s: %d", ipAddress, countMatched));

		// remove any ports that don't have a bridgePort for it
		int portRemovedCount = 0;
		// Removal walks by index and steps m back after each remove so the element shifted into
		// slot m is still checked; items with no bridge port from any VLAN are dropped here.
		for (int m=0;m<portDataItems.size();m++)
			if (portDataItems.get(m).bridgePort == null) {
				portDataItems.remove(m);
				m--;
				portRemovedCount++;
			}
		log.info(String.format("Ports removed for not matching bridgeport for %s: %d", ipAddress, portRemovedCount));

		runtimeService.printTime(logName,"After matching bridgeport and mac (waited "+waitingTime+" ms)");

		// 3. Pair off bridge ports and their IF ports
		int matchedBridgeToIfPortsCount = 0;
		for (String vlName : vlanNumbers) {
			switchItem.setSnmpReadCommunity(getCommStringFromVLAN(vlName, baseCommunityString));
			List<String> bridgeToIFStrings = snmpService.getSnmpWalk(switchItem.getSnmpRequest(BRIDGE_PORT_TO_IF_INDEX_OID));
			ArrayList<String> bridges = new ArrayList<>();
			ArrayList<String> portNumbers = new ArrayList<>();
			for (String bridgeToIF : bridgeToIFStrings) {
				String[] splitBridgeIF = bridgeToIF.split("=");
				portNumbers.add(splitBridgeIF[1].trim());
				// bridges holds the bridge port from each OID's last component and portNumbers the
				// interface index in the value, kept in parallel so position k pairs them:
				// "...17.1.4.1.2.12 = 10103" gives bridge "12" and interface 10103.
				bridges.add(parseHexMacFromOID(splitBridgeIF[0]).trim());
			}

			// Match 
			for (SnmpPortDataItem item : portDataItems) {
				// Skip already matched or a port that doesn't have a bridgePort
				if (item.bridgePort == null || item.ifPort != null) continue;

				// Compare with all the other ports
				for (int k=0;k<bridges.size();k++) {
					// Bridge ports compare as strings; the first matching row wins, and an item
					// already given an interface in an earlier VLAN is skipped by the check above.
					if (item.bridgePort.equals(bridges.get(k))) {
						// Match found
						item.ifPort = Integer.parseInt(portNumbers.get(k));
						matchedBridgeToIfPortsCount++;
						break;
					}
				}
			}		
		}

		log.info(String.format("Bridgeports to IF ports matches made for %s: %d", ipAddress, matchedBridgeToIfPortsCount));
		runtimeService.printTime(logName,"After matching bridge port and IF ports");
		
		// Support for HP Switches - grab the internal mac tied to the ifPort
		if (portDataItems.isEmpty()) {
			portDataItems = tryHPSwitchSnmpData(ipAddress, portDataItems, vlanNumbers, baseCommunityString, port);
			log.info(String.format("HP grab attempted, portDataItems size for %s: %d", ipAddress, portDataItems.size()));
			runtimeService.printTime(logName,"After HP Grab");
		}

		// 4. Map out all the IF ports to their names
		Map<String,String> ifPortToIfPortNameMap = new HashMap<>();
		long msWaiting = 0;
        for(String vlName : vlanNumbers) {
            switchItem.setSnmpReadCommunity(getCommStringFromVLAN(vlName, baseCommunityString));
			long t1 = System.currentTimeMillis();
            // Names come through getSubTree; keys are the OID's last component, so a row ending
            // "...31.1.1.1.1.5 " maps "5" to its name, and the first VLAN to name an interface
            // wins.
            List<String> ifNameStrings = snmpService.getSubTree(switchItem.getSnmpRequest(IFPORTTOPORTNAMEOID));
			long t2 =System.currentTimeMillis();
			msWaiting += (t2-t1);
            for (String nameString: ifNameStrings) {
                String[] NumName = nameString.split("=");
				String portNum = parseHexMacFromOID(NumName[0]).trim();
				// If ifPortName already grabbed, then skip (taking the earliest one)
				if (!ifPortToIfPortNameMap.containsKey(portNum)) {
					String ifPortName = NumName[1].trim();
					ifPortToIfPortNameMap.put(portNum, ifPortName);
				}
			}
		}

		// The base community must be current here: addPortsMacs and addSwitchDetails build every
		// request from switchItem without setting it themselves.
		switchItem.setSnmpReadCommunity(baseCommunityString);
		log.info(String.format("IF Port names grabbed for %s: %d", ipAddress, ifPortToIfPortNameMap.size()));
		runtimeService.printTime(logName,"After IF ports to IFNames for each VLAN (waited: "+msWaiting+"ms)");

		// 5. Apply all the port names to the portDataItems
		// assumes the portDataItems just have their ifPort set
		int matchedPortsToNamesCount = 0;
		for (SnmpPortDataItem item : portDataItems) {
			if (item.ifPortName ==null) {
				// The map is keyed by strings, so the interface index is turned into text; an item
				// with no interface index becomes "null", which finds no entry and leaves the name
				// null.
				item.ifPortName = ifPortToIfPortNameMap.get(item.ifPort+"");
				matchedPortsToNamesCount++;
			}
		}

		log.info(String.format("Ports matched to names for %s: %d", ipAddress, matchedPortsToNamesCount));
		runtimeService.printTime(logName,"After matching up port with port names");

		// 6. Fill out the switch details
		// Run add ports Mac in the portDataItems
        try {
        	// Any exception from addPortsMacs is logged and reported to the tracker; ports are
        	// attached to the switch only at the end of that method, so a failure part way leaves
        	// no ports but processing continues to the details step.
        	addPortsMacs(switchItem, portDataItems, ipAddress, baseCommunityString, port);
		} catch(Exception e) {
        	log.error("Can't add switch ports", e);
            RockonTracker.addEvent(new Events("Exception on adding switch ports", "12312345512", "warn", "Switch failed to grab ports"));
		}
 
		try {
			// addPortsMacs sets the switch MAC to its lowest non-zero port MAC; when it set none,
			// the configured MAC is used instead.
			if (switchItem.getMacAddress() == null)
				// use the provided mac
				switchItem.setMacAddress(origMac);
		} catch (Exception ex) {
			log.error("Error adding port macs for "+ipAddress, ex);
		}

		runtimeService.printTime(logName,"After doing all the childmac matching");

		addSwitchDetails(switchItem, port, baseCommunityString);
		runtimeService.printTime(logName,"After doing all the Power/POE data");

		runtimeService.closeTimer(logName);
		log.info("Switch complete: "+ipAddress);
		return switchItem;
	}


	/**
	 * For each OID in the switch's configured group, one SNMP get: attributes are stored as
	 * properties with their raw text, everything else as a numeric ValueDescState in the OID's
	 * unit. Empty answers, IOExceptions and NullPointerExceptions skip only that OID, and the same
	 * item is returned after being filled in.
	 */
	public SwitchSNMPItem fillOidSNMPSwitch(SwitchSNMPItem switchSNMPItem,SwitchConfigDto switchConfigDto) {
		List<OidDto> oidList = oidDao.getOidList(switchConfigDto.getOidGroup());
		for(OidDto oid: oidList) {
			try{
				// Validate result:
				Variable res = snmpService.getSnmpDetails(switchSNMPItem.getSnmpRequest(oid.getOid()));
			
				// A null or whitespace-only result means nothing to record, so this OID is
				// skipped.
				if(res == null || res.toString().trim().equals("")){
					log.error("No results returned from snmp get for oid=" + oid.getOid() + " on switch=" + switchSNMPItem.getIpAddress().getHostAddress());
					continue;
				}else if(oid.getAttr_perf() == OidDto.FieldType.ATTRIBUTE){
					switchSNMPItem.propertyMissing(oid.getObject_descriptor(), res.toString());//Store attributes as properties then we can discard nulls
				}else{
					log.debug("Adding new State: " + oid.getObject_descriptor() + "/" + res);
					try{
						// snmp4j's Variable.toLong throws UnsupportedOperationException for
						// variables with no numeric form, which the inner catch turns into an info
						// event instead of a state.
						switchSNMPItem.addState(
								new ValueDescState(oid.getObject_descriptor(),
								"SWITCH",
								res.toLong() + "", oid.getPerf_unit()));
					}catch(UnsupportedOperationException e){
						RockonTracker.addEvent(new Events(
								"Invalid SNMP syntax",
								"8675309",
								"info",
								"Could not cast " + oid.getObject_descriptor() + "/" + res + "to a number"));
					}
				}
			}catch (IOException | NullPointerException e) {
				log.error("Exception collecting SNMP data for oid=" + oid.getOid() + " on switch=" + switchSNMPItem.getIpAddress().getHostAddress(), e);
				continue;
			}
		}
		return switchSNMPItem;
	}

	/**
	 * Fills chassis serial, main PoE status, description, name, uptime, available power and
	 * consumption, each block in its own try so a failure in one leaves the others; every request
	 * is built from switchItem and its current community.
	 */
	private void addSwitchDetails(SwitchSNMPItem switchItem, int port, String communityString) {

		try {
			// Both walks give (last OID number, value) pairs, and the entity index links them; if
			// either walk returns nothing the result is null and the serial step is skipped.
			List<Pair<Integer, String>> idToPhysicalClasses = runWalkAndReturnValuePair(switchItem, ENTITY_PHYSICAL_CLASS_OID);
			List<Pair<Integer, String>> idToSerialNums = runWalkAndReturnValuePair(switchItem, ENTITY_VENDOR_SERIAL_OID);

			if (idToPhysicalClasses != null && idToSerialNums != null) {

				Integer id = null;
				for (Pair<Integer, String> idToPhysicalClass: idToPhysicalClasses) {

					// The first entity whose class parses to 3 gives the index: classes
					// [(1,"3"),(2,"9")] pick 1, and then the serial row keyed 1 is stored.
					if (CHASSIS_PHYSICAL_ID == FormatUtils.parseInteger(idToPhysicalClass.getRight())) {
						id = idToPhysicalClass.getLeft();
						break;
					}
				}

				if (id != null) {

					for (Pair<Integer, String> idToSerialNum: idToSerialNums) {

						if (idToSerialNum.getLeft().equals(id)) {
							switchItem.setSerialNumber(idToSerialNum.getRight());
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			
			List<String> valuesForPoeIndicator = snmpService.getSnmpWalk(switchItem.getSnmpRequest(PETH_MAIN_OID));
			if (valuesForPoeIndicator != null && valuesForPoeIndicator.size() > 0) {
				for (String pethString: valuesForPoeIndicator) {
					// Only rows for the first power supply are translated: "1" On, "2" Off, "3"
					// Fault; any other value stores null.
					if (pethString.startsWith("1.3.6.1.2.1.105.1.3.1.1.3.1")) { // 1 is for Power Supply Index, if there are multiple power supplies, then these are 2.3 etc.
						String powerVal = pethString.split("=")[1].trim();	
						// Translate power val to English
						String englishPowerVal = null;
						switch(powerVal) {
							case "1":
								englishPowerVal = "On";
								break;
							case "2":
								englishPowerVal = "Off";
								break;
							case "3":
								englishPowerVal = "Fault";
								break;
						}

						switchItem.setPoeMainOperationStatus(englishPowerVal);
					}
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
		}

		// Grab description
		try {
            // The get result's text is stored as is; a null result throws inside this try, and the
            // description stays unset.
            String description = snmpService.getSnmpDetails(switchItem.getSnmpRequest(DESCRIPTION_OID)).toString();
			switchItem.setDescription(description);
        } catch(Exception e) {
			log.error("", e);
            log.error("exception grabbing 'description'", e);
        }
      
		// Grab Name (sysName)
		try {
            List<String> names = snmpService.getSnmpWalk(switchItem.getSnmpRequest(SWITCH_NAME_OID));
            if (names != null)
				for (String s : names) {
					String nameString = s.split("=")[1].trim();
					switchItem.setName(nameString);
				}
        } catch(Exception e) {
			log.error("", e);
        }

		// Grab Uptime
		try {
            List<String> uptimeMeasures = snmpService.getSnmpWalk(switchItem.getSnmpRequest(UPTIME_OID));
			if (uptimeMeasures != null && uptimeMeasures.size() > 0) {
				for (String s : uptimeMeasures) {
					String uptimeString = s.split("=")[1].trim();
					// Each row's value goes through parseSnmpDateToSeconds, so "0 days 14:54:06"
					// becomes 53646; the last row sets the stored uptime.
					switchItem.setUptime(parseSnmpDateToSeconds(uptimeString));
					log.info(UPTIME_OID+": "+parseSnmpDateToSeconds(uptimeString));
				}
			}
		}	
		catch(Exception e) {
			log.error("", e);
        }
		
		try {
			List<String> pethValues = snmpService.getSnmpWalk(switchItem.getSnmpRequest(PETH_MAIN_POWER_AVAILABLE));
			if (pethValues != null) {

				// Values FormatUtils cannot parse are skipped by the null check; with several
				// power supply rows the last parseable one wins.
				for(String s : pethValues) {
					String[] split = s.split("=");

					if (split.length > 1) {
						String availablePower = split[1].trim();
						Long watts = FormatUtils.parseLong(availablePower);

						if (watts != null) {
							switchItem.setMaxAvailablePower(watts);
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
		
		try {
			List<String> pethValues = snmpService.getSnmpWalk(switchItem.getSnmpRequest(PETH_MAIN_POWER_CONSUMPTION));
			if (pethValues != null) {

				// Same pattern as available power: the last parseable consumption row is kept.
				for (String s: pethValues) {
					String[] split = s.split("=");

					if (split.length > 1) {
						String powerConsumption = split[1].trim();
						Long watts = FormatUtils.parseLong(powerConsumption);

						if (watts != null) {
							switchItem.setPowerConsumption(watts);
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}


    // converts SNMP time oid to seconds
    public static long parseSnmpDateToSeconds(String switchDate) {
		// Example day: "0 days 14:54:06"
		String patternString1 = "((\\d{1,4})?[^\\d]+)?(\\d{1,2}):(\\d{1,2}):(\\d{1,2})";
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;

		// The pattern needs h:m:s with one or two digits each, optionally preceded by up to four
		// day digits and non-digit text. "0 days 14:54:06" gives 14*3600 + 54*60 + 6 = 53646; "2
		// days, 1:02:03" gives 172800 + 3600 + 120 + 3 = 176523. Text with no match returns 0.
		Pattern pattern = Pattern.compile(patternString1);
		Matcher matcher = pattern.matcher(switchDate);
			
		// If the text matches more than once, each later match overwrites the fields it has, so
		// the last match decides; a day count from an earlier match survives a later match that
		// lacks one.
		while (matcher.find()) {			
			if (matcher.group(2) != null)
				days = Integer.parseInt(matcher.group(2));
			if (matcher.group(3) != null)
				hours = Integer.parseInt(matcher.group(3));
			if (matcher.group(4) != null)
				minutes = Integer.parseInt(matcher.group(4));
			if (matcher.group(5) != null)
				seconds = Integer.parseInt(matcher.group(5));				
		}

		long timeInSec = (long)seconds+((long)minutes*60)+((long)hours*60*60)+((long)days*60*60*24);
		return timeInSec;
    }


	// Add information to ports
	private void addPortsMacs(SwitchSNMPItem switchItem, List<SnmpPortDataItem> portDataItems, InetAddress ip, String baseCommunityString,
								 Integer port) throws IOException, InterruptedException {
		// Builds one Port per interface from the status table, decorates ports by interface index
		// from further walks, then attaches ports with an identifier to switchItem and sums their
		// traffic. Rates need two samples a second apart, so the call blocks at least one second.
		// Status, MAC, traffic, name and speed steps let exceptions through; each counter step has
		// its own catch.
		switchItem.setIpAddress(ip);
		// 1. Create all port objects
		HashMap<Integer,Port> portNumToPortMap = new HashMap<>();
        List<String> ports = snmpService.getSnmpWalk(switchItem.getSnmpRequest(CONNECTIONSTATUSOID));
		String logName = SwitchDetailsService.class.getSimpleName()+"#addPortsMacs "+switchItem.getIpAddress();
		RuntimeService runtimeService = new RuntimeService();
		runtimeService.startTimer(logName);

        for(String portStatuses: ports) {
			String[] splitPort = portStatuses.split("=");
			// A row "1.3.6.1.2.1.2.2.1.8.3 = 1" loses "1.3.6.1.2.1.2.2.1.8." to give port 3, and
			// its value minus one, 0, selects "up (1)". The first row for a port number wins.
			int portNum = Integer.parseInt(splitPort[0].replace(CONNECTIONSTATUSOID.subSequence(1,CONNECTIONSTATUSOID.length())+".","").trim());
			int status = Integer.parseInt(splitPort[1].trim()) - 1;
			if (!portNumToPortMap.containsKey(portNum)) {
				Port newPort = new Port();
				newPort.setNumber(portNum);
				String portStatus = PORTSTATUSSTRING[status];
				newPort.setStatus(portStatus);
				// Only a status text beginning with "up", that is status 1, marks the port online.
				Boolean isOnline = portStatus.toLowerCase().startsWith("up");
				newPort.setOnline(isOnline);
				portNumToPortMap.put(newPort.getNumber(), newPort);
			}
        }

		log.info(String.format("portNumToPortMap size for %s: %d", switchItem.getIpAddress(), portNumToPortMap.size()));

		runtimeService.printTime(logName,"After getting statuses");

		// Add port IFType
		List<Pair<Integer, String>> portNumToIfTypes = runWalkAndReturnValuePair(switchItem, PORTNUM_TO_IFTYPE);
		int portNumsMatchedToIfTypeCount = 0;
		if (portNumToIfTypes != null)
			for(Pair<Integer, String> portNumToIfType : portNumToIfTypes) {
				Integer portNum = portNumToIfType.getLeft();
				Integer ifType = FormatUtils.parseInteger(portNumToIfType.getRight());
				if (portNumToPortMap.get(portNum) != null) {
					portNumToPortMap.get(portNum).setIfType(ifType);
					portNumsMatchedToIfTypeCount++;
				}
			}
		
		log.info(String.format("PortNumbers matched to IFType for %s: %d", switchItem.getIpAddress(), portNumsMatchedToIfTypeCount));
		runtimeService.printTime(logName,"After matching ports to their ifType");

		List<String> portMacs = snmpService.getSnmpWalk(switchItem.getSnmpRequest(PORTMACOID));
		log.info(String.format("Port Mac addresses grabbed from %s: %d", switchItem.getIpAddress(), portMacs.size()));
		// Starting at the largest 48-bit value means any non-zero port MAC is lower; between
		// "00:11:22:33:44:55" and "00:11:22:33:44:01" the second becomes the switch MAC. Strings
		// shorter than six characters count as 0 and are never chosen.
		String lowestMac = "FF:FF:FF:FF:FF:FF";
        for(String portMac : portMacs) {
			String[] splitPort = portMac.split("=");
			int portNum = Integer.parseInt(splitPort[0].replace(PORTMACOID.subSequence(1,PORTMACOID.length())+".","").trim());
			String macString = splitPort[1].trim();
			try {
				// A MAC text the Port rejects is swallowed, leaving that port without a MAC,
				// though it still enters the lowest-MAC comparison below.
				portNumToPortMap.get(portNum).setMacAddr(macString);
			}
			catch (MacAddress.InvalidMacAddressFormat ex) {}
			if (macToLong(lowestMac) > macToLong(macString) && macToLong(macString) > 0) {					
				switchItem.setMacAddress(macString);
				lowestMac = macString;
			}
		}

		runtimeService.printTime(logName,"After getting port macs");

		// Grab INBOUND TRAFFIC key values at the time of measurement
        List<String> inTrafficDataCount1 = snmpService.getSnmpWalk(switchItem.getSnmpRequest(NETINOID));
		// Each timestamp is taken right after its walk returns, so each interval spans the
		// one-second sleep plus the walks issued between its two readings, not the sleep alone.
		long inTrafficTime1 = System.currentTimeMillis();

        List<String> outTrafficDataCount1 = snmpService.getSnmpWalk(switchItem.getSnmpRequest(NETOUTOID));
		long outTrafficTime1 = System.currentTimeMillis();

		Thread.sleep(1000);

		List<String> inTrafficDataCount2 = snmpService.getSnmpWalk(switchItem.getSnmpRequest(NETINOID));
		long inTrafficTime2 = System.currentTimeMillis();

        List<String> outTrafficDataCount2 = snmpService.getSnmpWalk(switchItem.getSnmpRequest(NETOUTOID));
		long outTrafficTime2 = System.currentTimeMillis();

		long inTimeTakenInMS = inTrafficTime2 - inTrafficTime1;
		long outTimeTakenInMS = outTrafficTime2 - outTrafficTime1;
		int portInTrafficCount = 0;

		// Compute the in traffic
		for (int k=0;k<inTrafficDataCount1.size();k++) {
			String inTraffic1 = inTrafficDataCount1.get(k);
			String [] inTrafficSplit1 = inTraffic1.split("=");
			int portNumber = Integer.parseInt(inTrafficSplit1[0].replace(NETINOID.subSequence(1,NETINOID.length())+".","").trim());
			long initUpTrafficCount = Long.parseLong(inTrafficSplit1[1].trim());

			// Second Set of values
			String inTraffic2 = inTrafficDataCount2.get(k);
			String [] inTrafficSplit2 = inTraffic2.split("=");
			long finalUpTrafficCount = Long.parseLong(inTrafficSplit2[1].trim());

			Double trafficUp = MathUtils.changePerSecond(initUpTrafficCount, finalUpTrafficCount, inTimeTakenInMS);
			portNumToPortMap.get(portNumber).setTrafficUp(trafficUp);
			portInTrafficCount++;
		}

		log.info(String.format("Ports with incoming traffic counted for %s: %d", switchItem.getIpAddress(), portInTrafficCount));
		runtimeService.printTime(logName,"After getting all incoming traffic (1000ms of wait guaranteed)");

		// Get Port names
		List<String> ifNameStrings = snmpService.getSnmpWalk(switchItem.getSnmpRequest(IFPORTTOPORTNAMEOID));
		int portNamesSetCount = 0;
		// iterate through
		for (String ifNameString : ifNameStrings) {
			String[] splitPort = ifNameString.split("=");
			// cut portNumber string by removing IfName OID and the '=' and ' '
			String portNumString = splitPort[0].replace(IFPORTTOPORTNAMEOID.subSequence(1,IFPORTTOPORTNAMEOID.length())+".","").trim();
			
			//even if its a number convert it to int as it will handle formatting for us
			int portNum = Integer.parseInt(portNumString.substring(1));
			String portNameString = splitPort[1].trim();
			portNumToPortMap.get(portNum).setName(portNameString);
			portNamesSetCount++;
		}

		log.info(String.format("Number of port names grabbed for %s: %d", switchItem.getIpAddress(), ifNameStrings.size()));
		log.info(String.format("Number of port names set for %s: %d", switchItem.getIpAddress(), portNamesSetCount));

		runtimeService.printTime(logName,"After getting port names");
		
		// Get link speeds
		getCommStringFromVLAN("", baseCommunityString);
		List<String> linkSpeeds = snmpService.getSnmpWalk(switchItem.getSnmpRequest(IFPORTTOLINKSPEED));
		for (String speedOIDString : linkSpeeds) {
			//Split port and speed
			String[] splitPortAndSpeed = speedOIDString.split(" = ");
			// Here the full OID plus "." is removed and rows split on " = " with spaces, so
			// "1.3.6.1.2.1.2.2.1.5.3 = 1000000000" yields port 3 and that speed text.
			int portNum = Integer.parseInt(splitPortAndSpeed[0].replace(IFPORTTOLINKSPEED+'.',"").trim());
			String speedValue = splitPortAndSpeed[1].trim();
			portNumToPortMap.get(portNum).setLinkSpeed(FormatUtils.parseLong(speedValue));
		}

		log.info(String.format("Number of port link speeds set for %s: %d", switchItem.getIpAddress(), linkSpeeds.size()));
		runtimeService.printTime(logName,"After getting port link speeds");

		// Compute the outgoing traffic for each port
		int portOutTrafficCount = 0;
		// Outgoing rates use the same position pairing and their own measured interval.
		for (int k=0;k<outTrafficDataCount1.size();k++) {
			String outTraffic1 = outTrafficDataCount1.get(k);
			String [] outTrafficSplit1 = outTraffic1.split("=");
			int portNum = Integer.parseInt(outTrafficSplit1[0].replace(NETOUTOID.subSequence(1,NETOUTOID.length())+".","").trim());
			long initOutTrafficCount = Long.parseLong(outTrafficSplit1[1].trim());

			// Second Set of values
			String outTraffic2 = outTrafficDataCount2.get(k);
			String [] outTrafficSplit2 = outTraffic2.split("=");
			long finalOutTrafficCount = Long.parseLong(outTrafficSplit2[1].trim());

			Double trafficDown = MathUtils.changePerSecond(initOutTrafficCount, finalOutTrafficCount, outTimeTakenInMS);
			portNumToPortMap.get(portNum).setTrafficDown(trafficDown);
			portOutTrafficCount++;
		}

		log.info(String.format("Ports with incoming traffic counted for %s: %d", switchItem.getIpAddress(), portOutTrafficCount));
		runtimeService.printTime(logName,"After getting all outgoing traffic (1000ms wait guaranteed)");

		// SublayerPromotedUnaddressedCount
		try {
			// Pairs map the last OID number, used as the interface index, to counter text; each
			// counter has its own try, so a failing walk stops only that counter's loop.
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_SUBLAYER_PROMOTED_UNADDRESSED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setSublayerPromotedUnaddressedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("Exception GettingSublayerPromotedUnaddressed", ex);
		}

		// SublayerPromotedAddressedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_SUBLAYER_PROMOTED_ADDRESSED_PACKET_COUNT);
			if (packetCounts != null) {

				for(Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setSublayerPromotedAddressedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// PortInboundErrorFreeDroppedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_INBOUND_ERROR_FREE_DROPPED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setInboundErrorFreeDroppedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// PortInboundErroredDroppedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_INBOUND_ERRORED_DROPPED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setInboundErroredDroppedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// PortUpperLayerPromotedUnaddressedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_UPPERLAYER_PROMOTED_UNADDRESSED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setUpperlayerPromotedUnaddressedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}
	
		// PortUppderLayerPromotedAddressedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_UPPERLAYER_PROMOTED_ADDRESSED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setUpperlayerPromotedAddressedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		
		// PortOutboundErrorFreeDroppedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_OUTBOUND_ERROR_FREE_DROPPED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setOutboundErrorFreeDroppedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// OUtboundErroredDroppedCount
		try {
			List<Pair<Integer, String>> packetCounts = runWalkAndReturnValuePair(switchItem, PORT_OUTBOUND_ERRORED_DROPPED_PACKET_COUNT);
			if (packetCounts != null) {

				for (Pair<Integer, String> packetCount: packetCounts) {
					portNumToPortMap.get(packetCount.getLeft()).setOutboundErroredDroppedCount(FormatUtils.parseLong(packetCount.getRight()));
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// Port POE STatuses
		try {

			List<Pair<Integer, String>> portPoeStatuses = runWalkAndReturnValuePair(switchItem, PORT_POE_STATUS);
			if (portPoeStatuses != null) {

				for(Pair<Integer, String> portPoeStatus: portPoeStatuses) {

					String englishPortPoeStatus = null;
					// PoE port status codes 1 to 6 are translated to words; any other value stores
					// null on the port.
					switch(portPoeStatus.getRight()) {
						case "1":
							englishPortPoeStatus = "Disabled";
							break;
						case "2":
							englishPortPoeStatus = "Searching";
							break;
						case "3":
							englishPortPoeStatus = "DeliveringPower";
							break;
						case "4":
							englishPortPoeStatus = "Fault";
							break;
						case "5":
							englishPortPoeStatus = "Test";
							break;
						case "6":
							englishPortPoeStatus = "OtherFault";
							break;
					}

					portNumToPortMap.get(portPoeStatus.getLeft()).setPoePortStatus(englishPortPoeStatus);
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		// Match up the macs with the ports
		for(SnmpPortDataItem item : portDataItems) {
			// skip anything not properly matched from its port data (grabbed so far)
			if (item.ifPort == null) {
				continue;
			}
			// Get given port
			Port portSnmpItem = portNumToPortMap.get(item.ifPort);
			if (portSnmpItem != null) {
				// Each forwarding-table MAC on that interface is appended, and the port's name and
				// number are overwritten with the values matched in fillSNMPSwitch.
				portSnmpItem.addToMacList(item.hexMac);
				portSnmpItem.setName(item.ifPortName);
				portSnmpItem.setNumber(item.ifPort);
			}
		}

		runtimeService.printTime(logName,"After adding all the mac info in");

		// POE Device Absent Count
		try {
			// These PoE counters check for a missing Port and skip it, so one unknown index does
			// not end the loop.
			List<Pair<Integer, String>> portPoePairs = runWalkAndReturnValuePair(switchItem, PORT_DEVICE_ABSENT_COUNTER);
			if (portPoePairs != null) {
				for (Pair<Integer, String> portPoePair: portPoePairs) {
					Long countVal = FormatUtils.parseLong(portPoePair.getRight());
					Port currentPort = portNumToPortMap.get(portPoePair.getLeft());
					if (currentPort != null) {
						currentPort.setPoeAbsentCount(countVal);
					}
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		runtimeService.printTime(logName,"After device absent count to ports");

		// POE Invalid Signature Count
		try {
			List<Pair<Integer, String>> portPoePairs = runWalkAndReturnValuePair(switchItem, PORT_INVALID_SIGNATURE_COUNTER);
			if (portPoePairs != null) {
				for (Pair<Integer, String> portPoePair: portPoePairs) {
					Long countVal = FormatUtils.parseLong(portPoePair.getRight());
					Port currentPort = portNumToPortMap.get(portPoePair.getLeft());
					if (currentPort != null) {
						currentPort.setPoeInvalidCount(countVal);
					}
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		runtimeService.printTime(logName,"After invalid signature count to ports");

		// POE Power Deny Count
		try {
			List<Pair<Integer, String>> portPoePairs = runWalkAndReturnValuePair(switchItem, PORT_POWER_DENY_COUNTER);
			if (portPoePairs != null) {
				for (Pair<Integer, String> portPoePair: portPoePairs) {
					Long countVal = FormatUtils.parseLong(portPoePair.getRight());
					Port currentPort = portNumToPortMap.get(portPoePair.getLeft());
					if (currentPort != null) {
						currentPort.setPoeDenyCount(countVal);
					}
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		runtimeService.printTime(logName,"After power deny count to ports");

		// POE Overload Counter
		try {
			List<Pair<Integer, String>> portPoePairs = runWalkAndReturnValuePair(switchItem, PORT_OVERLOAD_COUNTER);
			if (portPoePairs != null) {
				for (Pair<Integer, String> portPoePair: portPoePairs) {
					Long countVal = FormatUtils.parseLong(portPoePair.getRight());
					Port currentPort = portNumToPortMap.get(portPoePair.getLeft());
					if (currentPort != null) {
						currentPort.setPoeOverloadCount(countVal);
					}
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		runtimeService.printTime(logName,"After overload count to ports");

		// POE Short Counter
		try {
			List<Pair<Integer, String>> portPoePairs = runWalkAndReturnValuePair(switchItem, PORT_SHORT_COUNTER);
			if (portPoePairs != null) {
				for (Pair<Integer, String> portPoePair: portPoePairs) {
					Long countVal = FormatUtils.parseLong(portPoePair.getRight());
					Port currentPort = portNumToPortMap.get(portPoePair.getLeft());
					if (currentPort != null) {
						currentPort.setPoeShortCount(countVal);
					}
				}
			}
		} catch(Exception ex) {
			log.error("", ex);
		}

		runtimeService.printTime(logName,"After short count to ports");

		double switchUp = 0;
		double switchDown = 0;
		

		
		// sum the port traffic and add the ports to the switch
		for(int i =0; i<portNumToPortMap.size();i++ ) {
			Port val = (Port) portNumToPortMap.values().toArray()[i];
			if (val == null){
				continue;
			}

			if (val.getTrafficUp() != null){
				switchUp += val.getTrafficUp();
			}

			if (val.getTrafficDown() != null){
				switchDown += val.getTrafficDown();
			}			
			
			// Set ID of port as the mac address, or its name if there is no mac
			if (val.getMacAddr() != null) {
				val.setIdentifier(val.getMacAddr().toString() );
			} else if(val.getName() != null){
				val.setIdentifier(val.getName());
			}


			if (val.getIdentifier() != null) {
				switchItem.addComponent(val);
			} else {
				log.error("Collected switchport had no ID: " + GsonUtils.getPrettyBasicGson().toJson(val));
			}	
		}

		runtimeService.printTime(logName,"After adding ports to the switch");
		runtimeService.closeTimer(logName);

		// Switch totals are sums of the port rates, including ports left unattached.
		switchItem.setTrafficDown(switchDown);
		switchItem.setTrafficUp(switchUp);
	}
	
	//
	// Helper functions after this
	//
	
	// This function is designed to parse the returning mac addresses from a snmp walk, yielding the integer mac address
	private static String parseIntMAC(String oid) {
		// Walks back from the end counting dots until six are passed; index then sits just before
		// the sixth dot from the end, so index + 2 starts the last six components, and the final
		// character, the space before "=", is dropped. "1.3.6.1.2.1.17.4.3.1.1.0.17.34.51.68.85 "
		// gives "0.17.34.51.68.85".
		int k = 0;
		// linear search for 6th period
		int index = oid.length() - 1;
		while (k<6 && index >=0) {
			if (oid.charAt(index) == '.')
				k++;
			index--;
		}
		return oid.substring(index+2, oid.length()-1);
	}
	
	private static String parseHexMacFromOID(String oid) {
		// Same backward scan stopping at the last dot, so it returns the last OID component
		// without the trailing character: "1.3.6.1.2.1.17.1.4.1.2.12 " gives "12".
		int k = 0;
		// linear search for the last period
		int index = oid.length() - 1;
		while (k < 1 && index >=0) {
			if (oid.charAt(index) == '.')
				k++;
			index--;
		}
		return oid.substring(index + 2, oid.length()-1);
	}
    
    // Runs an snmp walk and maps each oid to its value
    public Map<String, String> runWalkAndReturnOidMap(InetAddress ipAddr, Integer port, String oid, String communityString) {
        // Keys are trimmed OIDs, so a later row with the same OID overwrites an earlier one; the
        // walk is SNMPv2 with the given community.
        Map<String,String> tupleMap = new HashMap<>();
        List<String> oidResultList = new Snmpv2Wrapper().getSNMPWalk(ipAddr, port, oid, communityString);
        for (String snmpWalkResult: oidResultList) {
            String value = snmpWalkResult.split("=")[1].trim();
            String oidVal = snmpWalkResult.split("=")[0].trim();
            if (value != null && oidVal != null) {
                tupleMap.put(oidVal, value);
            }
        }
        return tupleMap;
    }
    

	// Runs an snmp walk and pairs the last number of each oid with its value
    public List<Pair<Integer, String>> runWalkAndReturnValuePair(InetAddress ipAddr, Integer port, String oid, String communityString) {
        
		// The list starts null and is created only when a pair is added, so an empty walk returns
		// null, which callers here check. Rows whose last OID part is not an integer are skipped;
		// "1.3.6.1.2.1.2.2.1.3.7 = 6" gives (7, "6").
		List<Pair<Integer, String>> tupleList = null;
        List<String> oidResultList = new Snmpv2Wrapper().getSNMPWalk(ipAddr, port, oid, communityString);
        for (String snmpWalkResult: oidResultList) {
            String value = snmpWalkResult.split("=")[1].trim();

			String[] numsInOid = snmpWalkResult.split("=")[0].trim().split("\\.");
			// Extract the last int from the oid
			Integer lastNum = null;
			try {
				lastNum = Integer.parseInt(numsInOid[numsInOid.length - 1].trim());
			}
			catch(NumberFormatException NFE) {}
			
            if (value != null && lastNum != null) {
                tupleList = GeneralUtils.initList(tupleList);
				tupleList.add(Pair.of(lastNum, value));
            }
        }
        return tupleList;
    }

	/**
	 * Convenience overload that fixes the community to "public".
	 */
	public List<Pair<Integer, String>> runWalkAndReturnValuePair(InetAddress ipAddr, Integer port, String oid) {
		return runWalkAndReturnValuePair(ipAddr, port, oid, "public");
	}

	private List<Pair<Integer, String>> runWalkAndReturnValuePair(SwitchSNMPItem switchSNMPItem, String oid) {
        
		// Same parsing as the address-based version, but the request comes from the switch item
		// and so uses its current community, port and probe settings.
		List<Pair<Integer, String>> tupleList = null;

        List<String> oidResultList = snmpService.getSnmpWalk(switchSNMPItem.getSnmpRequest(oid));
        for (String snmpWalkResult: oidResultList) {
            String value = snmpWalkResult.split("=")[1].trim();

			String[] numsInOid = snmpWalkResult.split("=")[0].trim().split("\\.");
			// Extract the last int from the oid
			Integer lastNum = null;
			try {
				lastNum = Integer.parseInt(numsInOid[numsInOid.length - 1].trim());
			}
			catch(NumberFormatException NFE) {}
			
            if (value != null && lastNum != null) {
                tupleList = GeneralUtils.initList(tupleList);
				tupleList.add(Pair.of(lastNum, value));
            }
        }
        return tupleList;
    }

	
	// converts the string mac address to a long (unsigned 48 bit number)
	private static long macToLong(String S){
		//prevent format errors
		if(S.length() > 5 ){
			// Colons are removed and the rest read as hex, so "FF:FF:FF:FF:FF:FF" becomes
			// 281474976710655; text that is not hex after that throws NumberFormatException.
			return Long.parseLong(S.replace(":", ""), 16);
		}
		// Short strings count as 0, which the lowest-MAC check treats as no MAC.
		return 0;
	}
	
	// Function for getting VLAN numbers, developed for Cisco Switches
	public List<String> getVLANNumbers(SwitchSNMPItem switchSNMPItem) {
		List<String> vlanNumbers = new ArrayList<>();
        // Each row's OID minus VLANOID plus ".1." is the VLAN name, so a row ending
        // "...1.3.1.1.2.1.10 = 1" gives "10".
        List<String> vlanReturn = snmpService.getSnmpWalk(switchSNMPItem.getSnmpRequest(VLANOID));
        for (String vlanReturn1 : vlanReturn) {
            String[] splitVlan = vlanReturn1.split("=");
            String vlanNum = splitVlan[0].replace(VLANOID+".1.","").trim();
			vlanNumbers.add(vlanNum);
        }
		// The empty entry comes last, so per-VLAN loops try every VLAN community before the plain
		// one, and a switch with no VLAN table still gets one pass with the base community.
		vlanNumbers.add("");
		return vlanNumbers;
	}
	
	private static List<SnmpPortDataItem> tryHPSwitchSnmpData(InetAddress ipAddress, List<SnmpPortDataItem> items, List<String> vlanNumbers, String baseCommString, Integer port) {
		// Walks the table once per VLAN community with a new SNMPv2 wrapper on the given port and
		// appends every row as an item to the passed list, which is returned; rows repeated across
		// VLANs each become their own item.
		for(String vlName : vlanNumbers) {

            String commString = getCommStringFromVLAN(vlName, baseCommString);
			List<String> ifNameStrings = new Snmpv2Wrapper().getSNMPWalk(ipAddress, port, HP_BRIDGE_TO_MAC, commString);
            for (String nameString: ifNameStrings) {
                String[] NumName = nameString.split("=");
				String hexMAC = parseIntMACToHexMAC(NumName[0]).trim();
				String ifPort = NumName[1].trim();

				SnmpPortDataItem newItem = new SnmpPortDataItem();
				newItem.hexMac = hexMAC;
				newItem.ifPort = Integer.parseInt(ifPort);
				items.add(newItem);
			}
		}
		return items;
	}
	
	public static String parseIntMACToHexMAC(String oid) {
        // parses Oid into the intMAC, then returns it as hexMAC
		int k = 0;
		// linear search for 6th period
		int index = oid.length() - 1;
		while (k<6 && index >=0) {
			if (oid.charAt(index) == '.')
				k++;
			index--;
		}
		// Same six-component scan as parseIntMAC, then each decimal part is written in lower-case
		// hex without zero padding and joined by colons: "0.17.34.51.68.170 " gives
		// "0:11:22:33:44:aa". A part that is not a number throws NumberFormatException.
		String intMAC = oid.substring(index+2, oid.length()-1);		

		// parse to hexMAC
		intMAC = intMAC.replace(".", "!");
        
		String[] MACParts = intMAC.split("!");
		String hexMac = "";
		for (String hexPart : MACParts) {
			hexMac += Integer.toHexString(Integer.parseInt(hexPart))+":";
		}
		// Drops the colon left after the last part.
		hexMac = hexMac.substring(0,hexMac.length() - 1);
		return hexMac;
	}
    
    
	/**
	 * Probes one address on port 161 with community "public" and no forced detection, adding an
	 * accepted item to a shared Vector, whose synchronized add lets several threads use it. An
	 * IOException is logged and nothing is added.
	 */
	private class ThreaddedCheckAllSNMP implements Runnable {
		private final InetAddress ip;
		private final String threadNum;
		private final String communityString;
		public Vector <SwitchSNMPItem> vec;
		/**
		 * Resolves the service bean through BeanHolder rather than using the enclosing instance.
		 */
		private SwitchDetailsService switchDetailsService = BeanHolder.getBean(SwitchDetailsService.class);
        
		public ThreaddedCheckAllSNMP(InetAddress ip, String threadNum, Vector <SwitchSNMPItem> vec, String communityString) {
			this.ip = ip;
			this.threadNum = threadNum;
			this.vec = vec;
			this.communityString = communityString;
		}        

        
		@Override
		public void run() {
			try {
				int port = 161;
				SwitchConfigDto switchToCheck = new SwitchConfigDto(ip, port, "public");
                
                SwitchSNMPItem switchItem = switchDetailsService.checkUP(switchToCheck,false);
                
                
                if (switchItem != null)
                    vec.add(switchItem);
			} catch (IOException ex) {
				log.error("", ex);
			}
		}
        
    }

	/**
	 * Takes one walk twice, two seconds apart, and reads the in, out and speed values by their
	 * full OID keys; ifOutOctets is only the root of that walk. Empty maps or a missing key throw
	 * IllegalStateException, and the speed is read from the first sample only.
	 */
	public double computeSNMPBitrate(InetAddress ipAddress, String ifOutOctets, String inOctetOid, String outOctetOid,
	String ifSpeedOid) throws IllegalStateException {

    Map<String, String> ifOutOctets1 = runWalkAndReturnOidMap(ipAddress, 161, ifOutOctets, "public");
    long t1 = System.currentTimeMillis();
    try {
        Thread.sleep(2000);
    } catch(Exception e) {}
    Map<String, String> ifOutOctets2 = runWalkAndReturnOidMap(ipAddress, 161, ifOutOctets, "public");
    // Elapsed seconds include the second walk, not just the sleep.
    double secTaken = (double)(System.currentTimeMillis() -t1) / 1000;
    if (ifOutOctets1 == null || ifOutOctets1.isEmpty() || ifOutOctets2 == null || ifOutOctets2.isEmpty())
        throw new IllegalStateException("SNMP walk returned empty or null oid maps, cannot calculate bitrate");	

    if (!ifOutOctets1.containsKey(inOctetOid) || !ifOutOctets1.containsKey(outOctetOid)|| !ifOutOctets1.containsKey(ifSpeedOid)
            || !ifOutOctets2.containsKey(inOctetOid) || !ifOutOctets2.containsKey(outOctetOid))
        throw new IllegalStateException("One or more required OIDs not present in response");

    long ifSpeed = Long.parseLong(ifOutOctets1.get(ifSpeedOid));
    // With 1,000,000 more in-octets, no new out-octets, 2 seconds and a speed of 100,000,000:
    // 1,000,000 × 8 × 100 / (2 × 100,000,000) = 4.0, and the return multiplies that by 125000 to
    // give 500000. The delta sum and its multiplications run in long before division by the double
    // denominator.
    Long deltaInOctets = Long.parseLong(ifOutOctets2.get(inOctetOid)) - Long.parseLong(ifOutOctets1.get(inOctetOid));
    Long deltaOutOctets = Long.parseLong(ifOutOctets2.get(outOctetOid)) - Long.parseLong(ifOutOctets1.get(outOctetOid));
    // *8 turns octets into bits, *100 gives a percentage of the link speed instead of a fraction
    double bitrateInMegabitsPerSecond = ((deltaInOctets + deltaOutOctets) * 8 * 100) / (secTaken * ifSpeed);
    // we convert from megabit to byte in the final return statement
    return bitrateInMegabitsPerSecond * 125000;
    }
}
