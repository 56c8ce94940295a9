/*
 * Variant of the OnSSI profile that reports an unsupported version, excluded from CDI bean
 * discovery by @Vetoed.
 */
package com.elnoto.v2.discovery.vms.milestonelite;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.os.windows.Windows;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Vetoed;

@VMS @Windows @Default @ApplicationScoped @Vetoed
public class OnssiUnsupported extends OnSSICSInfo
{
    public OnssiUnsupported()
    {
    	// Runs after the parent constructor, so this overrides the configuration file the parent
    	// chose and logged.
    	this.xmlFileLocation = "C://Windows";
        msLiteSpecificVmsName = "OnSSI (unsupported version)";
    }
}
