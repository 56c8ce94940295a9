/*
 * Linux lookups over the inherited process snapshot, matching on the exact, case-sensitive process
 * name.
 */
package com.cysalio.tools;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Default;

@Default
@Linux
@Dependent
public class ProcessToolsLinux extends ProcessTools {
	
	@Override
	public List<Long> getPidsByName(final String processName) {
		final List<Long> pidList = new ArrayList<Long>();

		for (final ProcessItem procItem : processes) {
			// An exception while reading one item, such as a null name, skips only that item and
			// does not stop the search.
			try {
				if (procItem.getName().equals(processName)) {
					pidList.add(procItem.getProcessId());
				}
			} catch (final Exception e ){}
		}
		
		return pidList;
	}

	@Override
	public String getNameFromPid(final Long pid) {
		// Returns the name of the first item with this PID, or null if no item has it.
		for (final ProcessItem procItem : processes) {
			if (procItem.getProcessId().longValue() == pid.longValue()) {
				return procItem.getName();
			}
		}
		return null;
	}
	
}
