/*
 * Builds and caches the RA settings form as an ordered map from section title to config items,
 * currently a single SNMP trap section, and applies submitted changes to it.
 * populateRAConfigItemMap builds the map once on RA or test systems and on later calls refreshes
 * each cached item through RAConfigItemService. processRAConfigData finds the checkbox and port
 * items in a submitted map, validates them, starts trap listening, persists or clears their
 * values, and returns a reply message. The cache is static, so every instance shares the same map.
 */
package com.elnoto.config;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.config.raconfigitems.RACheckboxConfigItem;
import com.elnoto.libraries.config.raconfigitems.RAConfigItem;
import com.elnoto.libraries.config.raconfigitems.RAConfigItemService;
import com.elnoto.libraries.config.raconfigitems.RAIntConfigItem;
import com.elnoto.v2.discovery.snmp.trap.SnmpTrapSetup;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class RAUserConfigInfo {
	private static Logger log = Logger.getLogger(RAUserConfigInfo.class.getName());
	/**
	 * Static and built lazily: null means no map has been built yet, and it stays null on systems
	 * that are neither RA nor test.
	 */
	private static LinkedHashMap<String, List<RAConfigItem>> cachedRAConfigMap = null;
	
	@Inject 
	private SnmpTrapSetup snmpTrapSetup;
	@Inject
	private RAConfigItemService raConfigItemService;
	
	private static final String SEC_SNMP_TRAP = "SNMP Trap Options";
	private static final String FIELD_ENABLE_SNMP_BOX = "Enable SNMP";
	private static final String FIELD_SNMP_PORT= "SNMP Port";
	private static final String SUCCESSFUL_SETTING_REPLY = "Successfully changed settings";
	
	public LinkedHashMap<String, List<RAConfigItem>> populateRAConfigItemMap(){
		log.debug("");
		// Three outcomes: a cached map has its items refreshed in place; no cache on a non-RA,
		// non-test system returns null; otherwise the map is built.
		if((!BasicConfig.isRA() && !BasicConfig.isTestSystem()) || cachedRAConfigMap != null) {
			if(cachedRAConfigMap != null) {
				int k = 0;
				for(List<RAConfigItem> configList : cachedRAConfigMap.values()) {
					for(RAConfigItem item : configList) {
						// Each item's value is refreshed in place, and k counts them, e.g. 2 for
						// the single SNMP section with its checkbox and port.
						raConfigItemService.refreshValue(item);
						k++;
					}
				}
				log.debug("Refreshed All: " + k);
			}
		} else {
			cachedRAConfigMap = new LinkedHashMap<String, List<RAConfigItem>>();
			
			String snmpSectionTitle = SEC_SNMP_TRAP;
			List<RAConfigItem> snmpTrapList = new ArrayList<RAConfigItem>();
			String enableSnmpName = FIELD_ENABLE_SNMP_BOX;
			String enableSnmpDescr = "Enables SNMP trap listening on the provided SNMP port";
			RACheckboxConfigItem enableSnmpCheckbox = new RACheckboxConfigItem(enableSnmpName, 
					enableSnmpDescr, false, RaConfigKeys.CONFIG_ENABLE_SNMP_TRAP);
			snmpTrapList.add(enableSnmpCheckbox);
			
			String snmpPortName = FIELD_SNMP_PORT;
			String snmpPortDescr = "Enabled SNMP trap listening on this TCP port (1-65535)";
			// The port item defaults to "162", is bounded to 1..65535 by the next lines, and is
			// tied to the checkbox as its parent.
			RAIntConfigItem snmpPortConfigItem = new RAIntConfigItem(snmpPortName, snmpPortDescr, false, "162", RaConfigKeys.CONFIG_SNMP_TRAP_PORT);
			snmpPortConfigItem.setMinVal(1);
			snmpPortConfigItem.setMaxVal(65535);
			snmpPortConfigItem.setCheckboxParent(enableSnmpCheckbox);
			snmpTrapList.add(snmpPortConfigItem);
			
			// LinkedHashMap keeps sections in insertion order, so callers see them in the order
			// they were put.
			cachedRAConfigMap.put(snmpSectionTitle, snmpTrapList);
		}
	
		return cachedRAConfigMap;
	}
	
	public String processRAConfigData(Map<String, List<RAConfigItem>> raConfigMap) {
		String raReply = null;
		
		// The submitted map must contain the SNMP section under this exact title; the loop
		// iterates the returned list directly.
		List<RAConfigItem> SnmpSection = raConfigMap.get(SEC_SNMP_TRAP);
		RACheckboxConfigItem snmpCheckbox = null;
		RAIntConfigItem snmpPortNo = null;
		for(RAConfigItem item: SnmpSection) {

			// Items are matched by display name and cast to the expected type, so the names must
			// match the ones used when the map was built.
			if(item.getConfigName().equals(FIELD_ENABLE_SNMP_BOX)){
				snmpCheckbox = (RACheckboxConfigItem) item;
			} else if(item.getConfigName().equals(FIELD_SNMP_PORT)){
				snmpPortNo = (RAIntConfigItem) item;
			}
		}
		
		//chekbox has newValue set or int has new value set 
		boolean disableSNMP = false;
		// Acts only when both items were found and at least one carries a new value; otherwise
		// nothing is written, though listening setup still runs below.
		if(snmpCheckbox != null && snmpPortNo != null && (snmpCheckbox.hasNewValue() || snmpPortNo.hasNewValue())) {
			log.debug("STUFF IS NEW AND HAS NEW VALUES");
			log.debug(GsonUtils.getPrettyBasicGson().toJson(snmpCheckbox));
			log.debug(GsonUtils.getPrettyBasicGson().toJson(snmpPortNo));
			if(snmpCheckbox.isNewValEnabled()) {
				log.debug("The checkbox IS enabled");
				boolean validates = snmpPortNo.validateNewValue();
				// On a failed validation only the reply is set; disableSNMP stays false, so
				// neither item is written or cleared.
				if(!validates) {
					log.debug("PORT NUMBER VALIDATION FAILS");
					raReply = "Please ensure " + FIELD_SNMP_PORT + " is an integer value between " + snmpPortNo.getMinVal() + " and " + snmpPortNo.getMaxVal();
				} else if(snmpPortNo.getNewValue() == null) {
					log.debug("PORT NUMBER VALIDATES FINE BUT PORT MUST BE PROVIDED");
					raReply = "In order to enable SNMP a port must be provided";
					disableSNMP = true;
				} else {
					// The listener is started on the parsed port first; the port and then the
					// checkbox are written only if that start succeeds.
					boolean snmpSuccess = snmpTrapSetup.setUpSnmpTrapsListening(Integer.valueOf(Integer.parseInt(snmpPortNo.getNewValue())));
					if(snmpSuccess) {
						raConfigItemService.writeNewValueToDb(snmpPortNo);
						log.debug("WRITING NEW VALUE OF CHECKBOX TO DB");
						raConfigItemService.writeNewValueToDb(snmpCheckbox);
					} else {
						disableSNMP = true;
						raReply = "Error enabling SNMP on port '" + snmpPortNo.getNewValue() + "'"
								+ " - Ensure that port is available";
					}
				}
			} else {
				// With the checkbox off, SNMP is always disabled, and a reply is given only when a
				// port was also supplied.
				if(snmpPortNo.getNewValue() != null) {
					raReply = "In order to enable SNMP, the '" + FIELD_ENABLE_SNMP_BOX + "' checkbox must be enabled";
				}
				log.debug("The checkbox IS NOT enabled");
				disableSNMP = true;
			}
		} else {
			log.debug("NOTHING CHNAGED, DO NOTHING");
		}
		//Now if we need to disable SNMP
		if(disableSNMP) {
			log.debug("DISABLING SNMP ALL VALUES");
			// Disabling sets each found item's new value to null and writes it, so both stored
			// values are cleared.
			if(snmpPortNo != null) {
				log.debug("Writting new value for snmp port to null");
				snmpPortNo.setNewValue(null);
				raConfigItemService.writeNewValueToDb(snmpPortNo);
			}
			if(snmpCheckbox != null) {
				log.debug("Writting new value for snmp checkbox to null");
				snmpCheckbox.setNewValue(null);
				raConfigItemService.writeNewValueToDb(snmpCheckbox);
			}	
		}
		
		// Runs on every call, after any database writes above, including when nothing changed.
		snmpTrapSetup.setUpSnmpTrapsListening();

		// A null reply means no error branch set a message, so the success text is returned.
		if(raReply == null) {
			raReply = SUCCESSFUL_SETTING_REPLY;
		}
		
		return raReply;
		
	}

}
