/*
 * Finds this Windows machine's domain name by trying three sources in turn: net config
 * workstation, then systeminfo, then a WMI query on Win32_ComputerSystem. Each command runs with a
 * 10 second timeout, and a timeout cancellation moves on to the next source. The method returns
 * null when no source yields a value.
 */
package com.cysalio.utils;

import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.discovery.windows.WmiObject;

import java.util.Collection;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class WindowsUtils {

    private static Logger log = Logger.getLogger(WindowsUtils.class.getName());

    public static String getWindowsDomainName(){
        // Non-Windows callers get an exception rather than null.
        if(!SystemUtils.IS_OS_WINDOWS){
            throw new UnsupportedOperationException("Windows Only");
        }

        // first try to get the domain name from net config
        try {
            String netConfigCommand = "net config workstation | findstr /C:\"Workstation domain\"";
            String strToRemove = "Workstation domain";
            final String netConfigReply = Executor.ThreadedTimeoutExec(netConfigCommand, 10000);
            if (netConfigReply != null && netConfigReply.contains(strToRemove)) {
                // Strips the label and trims, so a reply like 'Workstation domain    EXAMPLE'
                // yields 'EXAMPLE'.
                String domain = netConfigReply.replace(strToRemove, "");
                return domain.trim();
            }
        } catch (ThreadingHelpers.ThreadCancellationException ex) {
        }

        // then try systeminfo and find string on domain
        try{
            String netConfigCommand = "systeminfo | findstr \"Domain\"";
            String strToRemove = "Domain:";
            final String netConfigReply = Executor.ThreadedTimeoutExec(netConfigCommand, 10000);
            if (netConfigReply != null && netConfigReply.contains(strToRemove)) {
                // Same stripping, so a line like 'Domain:   EXAMPLE' gives 'EXAMPLE'.
                String domain = netConfigReply.replace(strToRemove, "");
                return domain.trim();
            }
        }catch(ThreadingHelpers.ThreadCancellationException ex){
        }

        // finally query wmi directly
        try {
            final String DOMAIN_QUERY = "select Domain from Win32_ComputerSystem";
                Collection<WmiObject> wmis = WmiUtils.getQueryResults(DOMAIN_QUERY);
                // Returns the Domain of the first result row; an empty result falls through to
                // null.
                for(WmiObject obj : wmis){
                    return (String) obj.get("Domain");
                }
        } catch (WmiUtils.NotWindowsException ex) {
            log.debug("this shouldn't happen...");
        }

        return null;
    }

}
