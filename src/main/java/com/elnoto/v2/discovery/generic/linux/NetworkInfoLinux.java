/*
 * Builds the network-adapter inventory from the text output of lshw -c network. parseHardware cuts
 * that output into one property map per top-level device entry, calling parseConfig to flatten the
 * "configuration" line into separate keys, and parseConfig calls parseSpeed so that the speed is
 * held in bits per second. getNetworkAdapters then groups those maps into NIC objects keyed by the
 * PCI address without its function suffix, adding one Port per map. The compiled patterns are
 * static and shared, and the methods keep no other state between calls.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

@Linux @Default @ApplicationScoped
public class NetworkInfoLinux extends NetworkInfo {

    private static Logger log = Logger.getLogger(NetworkInfoLinux.class.getName());

    /**
     * Matches a device header line such as "  *-network:1", capturing its leading indentation so
     * that nesting depth can be compared.
     */
    private static Pattern lineRegex = Pattern.compile("^(\\s*)\\*-.*");
    /**
     * The first group is greedy, so a line splits at its last ": "; for example, "serial:
     * 00:11:22" keeps the whole address as the value because its colons have no trailing space.
     */
    private static Pattern propRegex = Pattern.compile("(.*): (.*)"); 
    /**
     * Matches only the last key=value pair at the end of the string; the value may hold spaces but
     * no '='. For example, "a=x y b=2" yields key b, value 2 and remainder "a=x y".
     */
    private static Pattern configRegex = Pattern.compile("(.*?) ?([^ ]*)=([^=]*)$"); 
    /**
     * Accepts an optional K, M or G prefix before "bit/s", as in "1Gbit/s" or "100Mbit/s".
     */
    private static Pattern bitrateRegex = Pattern.compile("([0-9]+)([KMG]?)bit/s");
    
	@Override
	public Collection<NIC> getNetworkAdapters() {
		HashMap<String, NIC> nicMap = new HashMap<>();

		List<Map<String, String>> devices = parseHardware(); 
		for (Map<String, String> dev : devices) {
			NIC nic = null;
			String adapterId = "";
            // A bus info such as "pci@0000:02:00.1" is cut at the first '.' to give
            // "pci@0000:02:00", so the functions of a multi-port card share one NIC; entries
            // without bus info are keyed by their MAC instead.
            if (dev.get("bus info") != null) {
				adapterId = dev.get("bus info").split("\\.")[0];
            } else {
                adapterId = dev.get("serial");
            }
            // Only the first device seen for an adapter sets the NIC's name, vendor and driver;
            // later ports of the same adapter just attach to it.
            if (!nicMap.containsKey(adapterId)) {
            		nic = new NIC();
            		nic.setPnpDeviceId(adapterId);
            		nic.setIdentifier(adapterId);
            		String name = "";
            		if (dev.get("product") != null)
            			name = dev.get("product");
            		else
            			name = dev.get("description");
            		nic.setName(name);
            		nic.setManufacturer(dev.get("vendor"));
            		nic.setDriverVersion(dev.get("driverversion"));
            		nic.setDescription(dev.get("description"));
            	nicMap.put(adapterId, nic);
            } else {
            		nic = nicMap.get(adapterId);
            }

            Port port = new Port();
			port.setName(dev.get("logical name"));
			if (dev.get("serial") != null) {
				port.setMacAddr(dev.get("serial"));
			}
			String uniqueId = "";
			// Unlike adapterId, the port keeps the full bus info, function suffix included, so
			// that each port gets its own id.
			if (dev.get("bus info") != null) {
				uniqueId = dev.get("bus info");
			} else {
				uniqueId = dev.get("physical id");
			}
			port.setPnpDeviceId(uniqueId);
			if (dev.get("speed") != null)
				port.setLinkSpeed(Long.parseLong(dev.get("speed")));
			String portStatus = "";
			// Only a "link" value of exactly "yes" counts as connected; a missing key or any other
			// value gives "Media Disconnected" and online false.
			if (dev.get("link") != null && dev.get("link").equals("yes")) {
            	portStatus = "Connected";
            } else {
            	portStatus = "Media Disconnected";
            }
			port.setStatus(portStatus);
			port.setOnline(portStatus.toLowerCase().equals("connected"));
			
            nic.addPort(port);
		}
		// The order of adapters follows HashMap iteration, not the order in the lshw output.
		return nicMap.values();
	}
	
    private List<Map<String, String>> parseHardware() {
        List<Map<String,String>> devices = new ArrayList<Map<String, String>>();
        
        String[] lines = Executor.Exec("/usr/bin/lshw -c network").split("\\n");
        
        Map<String, String> properties = null;
        Integer depth = null;
        
        for ( String line : lines ) {
            Matcher start = lineRegex.matcher( line );
            
            // The indentation of the first header seen becomes the reference depth; only headers
            // at that same depth open a new map, so properties of deeper nested headers merge into
            // the current device's map.
            if ( start.matches() ) {
                // parsing a device, possibly nested
                
                if ( depth == null )
                    depth = Integer.valueOf( start.group(1).length() );
                
                if ( start.group(1).length() == depth )
                {
                    properties = new HashMap<String,String>();
                    devices.add( properties );
                }
            }
            else {
                // Lines that match neither the header pattern nor "key: value" are skipped.
                Matcher parsed = propRegex.matcher( line );
                if ( parsed.matches() )
                    if ( parsed.group(1).trim().equals("configuration") )
                        parseConfig( parsed.group(2).trim(), properties );
                    else
                        properties.put( parsed.group(1).trim(), parsed.group(2).trim() );
            }
        }
        
        return devices;
    }
    
    /**
     * Works from right to left, storing one pair per call and recursing on the remainder until
     * nothing matches; "driver=e1000e speed=1Gbit/s" stores speed, then driver, then stops on the
     * empty string.
     */
    private void parseConfig( String config, Map<String,String> properties )
    {
        Matcher matcher = configRegex.matcher( config );
        if ( matcher.matches() )
        {
            if ( matcher.group(2).equals("speed") ) {
                properties.put( matcher.group(2), parseSpeed(matcher.group(3)).toString() );
            } else {
                properties.put( matcher.group(2), matcher.group(3) );
            }
            parseConfig( matcher.group(1), properties );
        }
    }
    
    private Long parseSpeed( String speed )
    {
        Matcher matcher = bitrateRegex.matcher( speed );
        if ( matcher.matches() ) {
            long base = Long.parseLong( matcher.group(1) );
            
            // Cases fall through on purpose: G multiplies by 1000 three times, M twice and K once,
            // so "1Gbit/s" gives 1000000000 and "100Mbit/s" gives 100000000.
            switch ( matcher.group(2) ) {
                case "G":
                    base *= 1000;
                case "M":
                    base *= 1000;
                case "K":
                    base *= 1000;
                default:
                    break;
            }
            
            return base;
        }
        // Text that is not a recognised bit rate gives -1.
        return -1L;
    }
    
}
