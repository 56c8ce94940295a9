/*
 * A Go-edition variant that CDI does not manage. Its product name contains "unsupported", which
 * makes getDeviceDataFromDms return the camera map unchanged, and its XML path points at the
 * Windows folder.
 */
package com.elnoto.v2.discovery.vms.milestonelite;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.os.windows.Windows;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Vetoed;

@Windows
@Default
@VMS
@ApplicationScoped
@Vetoed
// No install strategies; vetoed from CDI discovery
public class MilestoneLiteUnsupported extends MilestoneGoInfo {

    public MilestoneLiteUnsupported() {
        super();
        xmlFileLocation = "C:\\Windows";
        msLiteSpecificVmsName = "Milestone (unsupported version)";
    }
}
