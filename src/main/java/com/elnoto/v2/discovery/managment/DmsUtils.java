/*
 * Converts detected DmsClass objects into Dms records that carry product name, version, agent name
 * and service list. It also prepares a RecordingAgentV2 for JSON output by tagging its VMS and
 * ACMS entries and their services with class-type overrides and registering them as components.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Acms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Vms;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class DmsUtils
{
	private static Logger log = Logger.getLogger(DmsUtils.class.getName());
	/**
	 * Returns null rather than an empty collection when the input is null or empty, because the
	 * collection is only created inside the loop.
	 */
	public Collection<Dms> getDmsList(List<? extends DmsClass> detectedDmsList)
	{
		Collection<Dms> dmsList = null;

		if (detectedDmsList == null) return dmsList;
		
		log.debug("Dms list size: "+detectedDmsList.size());
		
		for (DmsClass dmsClass : detectedDmsList)
		{
			Dms newDms = dmsClassToDmsConfig(dmsClass);
			dmsList = GeneralUtils.initCollection(dmsList);
			dmsList.add(newDms);
		}
		
		return dmsList;
	}
	
	private static Dms dmsClassToDmsConfig(DmsClass dmsClass)
	{
		// The config is fetched once and reused for both the product name and the version.
		DmsConfigItem dmsConf = dmsClass.getDmsConfig();
		String dmsNameFromDms = dmsConf.getProductName();
		String dmsNameFromAgent = dmsClass.getDmsNameFromAgent();
		String dmsVersion = dmsConf.getProductVersion();
		List<WindowsServiceItem> dmsServices = dmsClass.getDmsServices();
		// Builds a fresh record instead of reusing getDmsRef, so each conversion returns a new
		// object.
		Dms newVms = dmsClass.createManagementRef(dmsClass.getAgentDmsName());
		newVms.setDmsNameFromDms(dmsNameFromDms);
		newVms.setDmsNameFromAgent(dmsNameFromAgent);
		newVms.setVersionString(dmsVersion);
		newVms.addDmsServices(dmsServices);
		
		return newVms;
	}

	/**
	 * The VMS and ACMS passes match apart from their type names. Each pass first registers the
	 * whole list as components. Then every non-null entry gets its class-type override, its
	 * services get a service-type override, and those services are added as that entry's
	 * components.
	 */
	public static void prepareForJson(RecordingAgentV2 ri)
	{
		ri.addComponents(ri.getVmsList());
		Collection<Dms> vmsList = ri.getVmsList();
		if (vmsList != null)
		{
			for (Dms vms : vmsList)
			{
				// Null entries are skipped. A null or empty service list skips the tagging but
				// still reaches addComponents.
				if (vms == null) continue;
				
				vms.setClassTypeOverride(Vms.class.getSimpleName());
				if (vms.getDmsServices() != null && !vms.getDmsServices().isEmpty())
				{
					for (WindowsServiceItem s : vms.getDmsServices())
					{
						s.setClassTypeOverride("VmsServiceItem");
					}
				}
				
				vms.addComponents(vms.getDmsServices());
			}
		}
		
		ri.addComponents(ri.getAcmsList());
		Collection<Dms> acmsList = ri.getAcmsList();
		if (acmsList != null)
		{
			for (Dms acms : acmsList)
			{
				if (acms == null) continue;
				
				acms.setClassTypeOverride(Acms.class.getSimpleName());
				if (acms.getDmsServices() != null && !acms.getDmsServices().isEmpty())
				{
					for (WindowsServiceItem s : acms.getDmsServices())
					{
						s.setClassTypeOverride("AcmsServiceItem");
					}
				}
				
				acms.addComponents(acms.getDmsServices());
			}
		}
	}
}
