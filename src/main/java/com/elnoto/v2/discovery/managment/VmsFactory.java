/*
 * Gathers every injected VmsClass marked with the VMS qualifier for the DmsFactory base class,
 * either as a list of objects or as one merged set of their connection process names; a static
 * field keeps a process-name set that is read and written only through the overridden getter and
 * setter.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.annotation.dms.VMS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@ApplicationScoped @Default
@Deprecated
public class VmsFactory extends DmsFactory {

	private static Logger log = Logger.getLogger ( VmsFactory.class.getName() );

	
	@Inject @VMS   
	private Instance<VmsClass> vmsClasses;

	@Deprecated
	@Override public List<VmsClass> createDmsClassObjects() {
		List<VmsClass> vmsList = new ArrayList<>();
		for (VmsClass vms : vmsClasses) vmsList.add(vms);
		
		return vmsList; 
	}
	
	
	/**
	 * Static, so one set is shared by all instances; it stays null until setStaticProcessNameSet
	 * is called.
	 */
	private static Set<String> lowercaseProcNames = null;
	
	@Override protected Set<String> getStaticProcessNameSet() { return lowercaseProcNames; }
	
	@Override protected void setStaticProcessNameSet(Set<String> procNames) {
		lowercaseProcNames = procNames;
	}
	
	@Override protected Set<String> getChildConnectionProcessNames() {
		Set<String> procNames = new HashSet<>();
		// The HashSet drops a process name that more than one VMS reports.
		for (VmsClass vms: vmsClasses)  procNames.addAll(Arrays.asList(vms.getConnectionProcessNames()));
		
		return procNames; 
	}
	

}
