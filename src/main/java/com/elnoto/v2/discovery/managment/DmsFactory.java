/*
 * Builds the trimmed, lowercased set of connection process names from the subclass and caches it
 * through the subclass's static slot. Later calls return the cached set.
 */
package com.elnoto.v2.discovery.managment;

import com.elnoto.libraries.utils.GeneralUtils;

import java.util.List;
import java.util.Set;

public abstract class DmsFactory
{
	abstract public List<? extends DmsClass> createDmsClassObjects();
	
	abstract protected Set<String> getChildConnectionProcessNames();
	
	abstract protected Set<String> getStaticProcessNameSet();

	abstract protected void setStaticProcessNameSet(Set<String> procNames);
	
	public Set<String> getConnectionProcessNames()
	{
		Set<String> processNameSet = getStaticProcessNameSet();
		processNameSet = GeneralUtils.initSet(processNameSet);
		// An empty cached set counts as unfilled, so it is rebuilt on every call until at least
		// one name is found.
		if (processNameSet.isEmpty())
		{
			for (String procName : getChildConnectionProcessNames())
			{
				// Null and blank names are skipped, and " Agent.EXE " is stored as "agent.exe".
				if (procName == null || procName.trim().isEmpty()) continue;
				
				processNameSet.add(procName.trim().toLowerCase());
			}
			setStaticProcessNameSet(processNameSet);
		}
		return processNameSet;
	}
}
