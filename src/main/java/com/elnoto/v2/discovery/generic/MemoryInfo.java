package com.elnoto.v2.discovery.generic;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.Memory;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.MemoryStick;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.SwapMemory;

import java.util.Collection;
import java.util.HashSet;

import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.Swap;

/**
 * Physical and swap totals come from Sigar here. Subclasses only supply the sticks, the swap
 * locations and the JSON preparation.
 */
public abstract class MemoryInfo {
	
	/**
	 * This method will return all of the memory objects on this system.
	 * @return a collection of memory, or null if the physical memory can't be read
	 */
	public Collection<Memory> getMemory(){
		Collection<Memory> mems = new HashSet<Memory>();
		// Try to get all of the memory for the host, which is sigar by default
		Sigar sigar = new Sigar();
		Mem memoryInfo = null;
		try {
			// Failing to read physical memory returns null instead of an empty set, so callers can
			// tell a failure from no data.
			memoryInfo = sigar.getMem();
		} catch (SigarException e) {
			try{ sigar.close(); } catch (Exception ex) {}
			return null;
		}
		
		// The physical memory will always be retrieved by sigar()
		// This is the actual physical memory that is used and available on the system
		Memory physicalMem = new Memory(memoryInfo.getActualUsed(), memoryInfo.getTotal());
		physicalMem.setName("Physical Memory");
		physicalMem.setIdentifier("PHYSICAL_MEMORY");
		physicalMem.addMemorySticks(getMemorySticks());
		mems.add(physicalMem);
		
		// Getting the "virtual Memory" info from sigar
		Swap swap = null;
		// A swap read failure is not fatal. The result then holds only the physical memory entry.
		try {
			swap = sigar.getSwap();
		} catch (SigarException e) {}
		if (swap != null) {
			SwapMemory swapMem = new SwapMemory(swap.getUsed(), swap.getTotal());
			swapMem.setName("Virtual Memory");
			swapMem.setIdentifier("VIRTUAL_MEMORY");
			swapMem.setSwapLocations(getSwapLocations());
			((Collection) mems).add(swapMem);
		}
		try{ sigar.close(); } catch (Exception e) {}
		return mems;
	}
	
	/**
	 * @return	swap locations on the system
	 */
	public abstract Collection<String> getSwapLocations();
	
	/**
	 * @return	collection of the memory sticks
	 */
	public abstract Collection<MemoryStick> getMemorySticks();
	
	public abstract void prepareForJson(RecordingAgentV2 ra);
}
