/*
 * Reports the Windows product name and whether a restart is pending. The name comes from the
 * Caption of the first Win32_OperatingSystem row, with the systeminfo command as a fallback. The
 * restart check probes four registry locations under HKEY_LOCAL_MACHINE in a fixed order.
 */
package com.elnoto.v2.discovery.generic.windows;

import com.cysalio.utils.WmiUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.generic.OperatingSystemInfo;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.util.Collection;
import java.util.Iterator;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class OperatingSystemInfoWindows extends OperatingSystemInfo {

    private static Logger log = Logger.getLogger(OperatingSystemInfoWindows.class.getName());


    /**
     * A pending restart is reported if either of these two keys exists, or if either of the two
     * value names below exists under the Session Manager key.
     */
    private static final String REBOOT_PENDING_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\RebootPending";
    private static final String REBOOT_REQUIRED_KEY = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\WindowsUpdate\\Auto Update\\RebootRequired";
    private static final String PENDING_FILE_RENAME_KEY = "SYSTEM\\CurrentControlSet\\Control\\Session Manager";
    private static final String PENDING_FILE_RENAME_OPS_VALNAME = "PendingFileRenameOperations";
    private static final String FORCED_REBOOT = "ForcedReboot";

    @Override
    public String getOperatingSystemName() {
        // Stays null off Windows and when the query returns no rows.
        String osName = null;
        if(SystemUtils.IS_OS_WINDOWS) {
            try {
                Collection<WmiObject> wmiObjects = WmiUtils.getQueryResults("select Caption from  Win32_OperatingSystem");
                Iterator iterator = wmiObjects.iterator();
                if (iterator.hasNext()) {
                    WmiObject obj = (WmiObject) iterator.next();
                    osName = (String) obj.get("Caption");
                }
            } catch (Exception e) {
                // Any exception from the WMI path triggers this fallback, not only a non-Windows
                // one. It runs systeminfo filtered to the "OS Name" line with a 10000 ms timeout
                // and strips the label, so "OS Name:   Windows Server" yields "Windows Server". If
                // the fallback also fails, an unchecked exception with no message is thrown.
                try {
                    log.debug("Failed over getOsName to systemInfo");
                    osName = Executor.ThreadedTimeoutExec("systeminfo | findstr /B /C:\"OS Name\"", 10000).replace("OS Name:", "").trim();
                } catch (Exception e2) {
                    throw new RuntimeException();
                }
            }
        }
        return osName;
    }

    @Override
    public Boolean getDoesOsNeedRestart() {
        // Look for registry keys.  If any exist, restart is required
        try {
            // Each probe sits in its own try, so a registry error is logged and the next probe
            // still runs. The first probe that finds its key or value returns true.
            boolean pendingReboot = Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REBOOT_PENDING_KEY);
            if (pendingReboot) {
                log.debug("Pending Reboot Key");
                return true;
            }
        } catch(Exception e) {
            log.error("", e);
        }

        try {
            boolean rebootRequired = Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, REBOOT_REQUIRED_KEY);
            if (rebootRequired) {
                return true;
            }
        } catch(Exception e) {
            log.error("", e);
        }

        try {
            // Unlike the two checks above, this check and the next test for a named value under
            // the Session Manager key, not for a key.
            boolean fileRenameOps = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, PENDING_FILE_RENAME_KEY, PENDING_FILE_RENAME_OPS_VALNAME);
            if (fileRenameOps) {
                return true;
            }
        } catch(Exception e) {
            log.error("", e);
        }

        try {
            boolean forcedReboot = Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, PENDING_FILE_RENAME_KEY, FORCED_REBOOT);
            if (forcedReboot) {
                return true;
            }
        } catch(Exception e) {
            log.error("", e);
        }

        // Reached only when no probe found anything, including when all four threw.
        return false;
    }
}
