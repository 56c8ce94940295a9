/*
 * Builds the Linux process list from SystemInfo, filling in missing names and keeping only the
 * processes that end up with an identifier.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.ProcessInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.libraries.jsonobjects.ProcessItem;

import java.util.Collection;
import java.util.HashSet;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Linux
@Default
@ApplicationScoped
public class ProcessInfoLinux extends ProcessInfo {

    @Inject
    private SystemInfo systemInfo;

    @Override
    public Collection<ProcessItem> getProcesses() {
        Collection<ProcessItem> processes = new HashSet<>();
        for (ProcessItem process : systemInfo.getProcessList()) {
            // Items are changed in place. A missing executable name is copied from the state name,
            // and the identifier is that executable name or else the process name; an item with
            // neither is dropped.
            if (null == process.getExecutableName()) {
                process.setExecutableName(process.getStateName());
            }
            String identifier = process.getExecutableName();
            if (null == identifier) {
                identifier = process.getName();
            }
            if (null != identifier) {
                process.setIdentifier(identifier);
                processes.add(process);
            }
        }
        return processes;
    }
}
