/*
 * Base for a device management system integration, parameterised by its device type. After
 * injection, init asks the subclass for its agent name and builds a Dms reference from a record
 * the subclass creates. Helpers turn lists of Windows service names or process names into
 * WindowsServiceItem entries with a state and a critical flag, using the injected service and
 * process tools. Subclasses supply the services, the config and the device data.
 */
package com.elnoto.v2.discovery.managment;

import com.cysalio.tools.ProcessTools;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.v2.libraries.utils.ServiceService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public abstract class DmsClass<T extends IPDevice>
{
	private String dmsName;
	private Dms dmsRef;
	@Inject private ProcessTools procTools;
	@Inject private ServiceService serviceTools;

	/**
	 * Runs after injection. getAgentDmsName is called twice, once for the cached name and once for
	 * the reference, so the two agree only if it returns the same value each time.
	 */
	@PostConstruct
	private void init()
	{
		dmsName = getAgentDmsName();
		dmsRef = createManagementRef(getAgentDmsName());
	}
	
	abstract protected String getAgentDmsName();
	
	abstract public Dms getNewDms();

	protected Dms getDmsRef() {
		return dmsRef;
	}
	
	public String getDmsNameFromAgent()
	{
		return dmsName;
	}
	
	/**
	 * Each call creates a new record through getNewDms and uses the same name as both the
	 * identifier and the agent name.
	 */
	public Dms createManagementRef(String managementNameFromAgent)
	{
		Dms devManager = getNewDms();
		devManager.setIdentifier(managementNameFromAgent);
		devManager.setDmsNameFromAgent(managementNameFromAgent);
		return devManager;
	}

	/**
	 * Output keeps the input order and has one entry per requested name, duplicates included.
	 */
	public List<WindowsServiceItem> getDmsServicesByName(String[] serviceNames, String[] critServNames)
	{ 
        Set<String> critServiceNameSet = new HashSet<>(Arrays.asList(critServNames));
        List<WindowsServiceItem> dmsServices = new ArrayList<>();
		for (String serviceName : serviceNames)
		{
			WindowsServiceItem service = serviceTools.getServiceByName(serviceName);
			if (service != null)
			{
				dmsServices.add(service);
			}
			else
			{
				// A missing service still gets a placeholder entry, so callers see every requested
				// name.
				service = new WindowsServiceItem();
				service.setServiceName(serviceName);
				service.setServiceState("NOT INSTALLED");
				dmsServices.add(service);
			}
            // Matching here is exact and case-sensitive, unlike getDmsProcessesAsServices, which
            // trims and lowercases both sides.
            if (critServiceNameSet.contains(service.getServiceName()))
                service.setIsCritical(true);            
        }  
		return dmsServices;
	}
	
	protected boolean areDmsServicesInstalled(String[] serviceNames) {
		return areServicesInstalled(serviceNames);
	}
	
	/**
	 * Returns true if at least one name is installed, not all of them. An empty array gives false.
	 */
	protected boolean areServicesInstalled(String[] serviceNames)
	{
		boolean result = false;
        for (String serviceName : serviceNames)
			result |= serviceTools.isServiceInstalled(serviceName);
        return result;
	}
	
	abstract public List<WindowsServiceItem> getDmsServices();
	
	abstract public String[] getConnectionProcessNames();
	
	public String getClassName()
	{
		return this.getClass().getSimpleName();
	}
	
	abstract public DmsConfigItem getDmsConfig();

	protected String getDmsVersion() {
		DmsConfigItem config = getDmsConfig();
		return config.getProductVersion();
	}

	protected List<WindowsServiceItem> getDmsProcessesAsServices(String[] procNames, String[] critServiceNames)
	{
        List<WindowsServiceItem> dmsServices = new ArrayList<>();
		
    	for (String procName : procNames)
    	{
			WindowsServiceItem winServ = new WindowsServiceItem();
			winServ.setDisplayName(procName);
			winServ.setServiceName(procName);
    	
    		if (procTools.isProcessRunning(procName))
    		{
    			// Only the first PID is kept when several processes share the name, and it is
    			// turned into text by concatenation.
    			winServ.setPid(procTools.getPidsByName(procName).get(0)+"");
    			winServ.setServiceState("RUNNING");
    		} else {
    			winServ.setServiceState("STOPPED");        			
    		}
    		
    		for (String critName : critServiceNames)
    		{
    			// The comparison ignores case and surrounding spaces, so " Foo.EXE" marks process
    			// "foo.exe" critical. The break stops at the first match.
    			if (!critName.toLowerCase().trim().equals(procName.toLowerCase().trim())) continue;
    			
    			winServ.setIsCritical(true);
    			break;
    		}
        	dmsServices.add(winServ);
    	}
		return dmsServices;
	}
	
	abstract public Map<InetAddress, T>  getDeviceDataFromDms(Map<InetAddress, T>  cameraTable);
}
