/*
 * Reads page-file locations and physical memory modules from WMI, and links the agent's swap
 * component to the partitions that hold its files. getSwapLocations and getMemorySticks return
 * empty collections off Windows or when WMI is unavailable. prepareForJson expects the agent's
 * volumes and its SwapMemory component to be set already. It matches each swap location against
 * partition directory prefixes.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.VolumeInfo;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.MemoryStick;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.SwapMemory;

import java.util.ArrayList;
import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;

@Windows
@Default
@ApplicationScoped
public class MemoryInfoWindows extends MemoryInfo {

    /**
     * Used by prepareForJson to turn the agent's volumes into partitions.
     */
    @Inject
    private VolumeInfo volumeInfo;

    @Override
    public Collection<String> getSwapLocations() {
        Collection<String> directoryLocations = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            Collection<WmiObject> wmiPageFile = new ArrayList<>();
            try { wmiPageFile = WmiUtils.getQueryResults("select * from Win32_PageFileUsage"); }
            catch (WmiUtils.NotWindowsException e) { return directoryLocations; }
            for (WmiObject file : wmiPageFile) {
                // Each page file contributes its Caption text as a location, and rows without one
                // are skipped.
                if (file.get("Caption") != null) {
                    directoryLocations.add((String) file.get("Caption"));
                }
            }
        }
        return directoryLocations;
    }

    @Override
    public Collection<MemoryStick> getMemorySticks() {
        Collection<MemoryStick> resultItems = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            Collection<WmiObject> wmiMemorySticks = new ArrayList<>();
            try { wmiMemorySticks = WmiUtils.getQueryResults("select * from Win32_PhysicalMemory"); }
            catch (WmiUtils.NotWindowsException e) { return resultItems; }
            for (WmiObject stick : wmiMemorySticks) {
                // Modules whose DeviceLocator is exactly "BIOS" are left out, while a null locator
                // is kept.
                if (stick.get("DeviceLocator") == null || !stick.get("DeviceLocator").equals("BIOS")) {
                    Long capacity = null;
                    try {
                        // A missing or non-numeric Capacity leaves the capacity null rather than
                        // dropping the module.
                        capacity = new Long((String) stick.get("Capacity"));
                    }
                    catch (NumberFormatException | NullPointerException e) {}
                    MemoryStick result = new MemoryStick(capacity);
                    String status = (String)stick.get("Status");
                    // A status that is empty or reads "null" in any case is not set.
                    if (status != null && !status.isEmpty() && !status.toLowerCase().equals("null"))
                        result.setStatus(status);
                    String tag = (String) stick.get("Tag");
                    String serial = (String) stick.get("SerialNumber");
                    if (serial == null)
                        serial = "";
                    // Tag and serial are joined and trimmed. For example, tag "Physical Memory 0"
                    // with no serial gives "Physical Memory 0", which serves as both description
                    // and identifier.
                    String description = tag + " " + serial;
                    result.setDescription(description.trim());
                    result.setIdentifier(description.trim());
                    resultItems.add(result);
                }
            }

        }
        return resultItems;
    }

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
        Collection<Partition> partitions = volumeInfo.getPartitionsFromStorage(ri.getVolumes());
        SwapMemory swap = ri.getComponentSubtype(SwapMemory.class);
         // Without a SwapMemory component on the agent, nothing is linked.
         if (swap != null) {
            Collection<String> locations = swap.getSwapLocations();
            for (Partition part : partitions) {
                Collection<String> partLetters = part.getDirectoriesAsString();
                for (String location : locations) {
                    for (String partLetter : partLetters) {
                        // This is a prefix match. For example, location "C:\pagefile.sys" starts
                        // with the partition directory "C:\", so that partition is added as a
                        // reference.
                        if (location.startsWith(partLetter)) {
                            swap.addRefIdentifier(part);
                        }
                    }
                }
            }
        }
    }
}
