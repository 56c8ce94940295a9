/*
 * Default, application-scoped Linux implementation of the debug builder whose platform hook adds
 * no entries: it returns early on non-Linux systems and does nothing otherwise.
 */
package com.elnoto.v2.discovery.debug;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

@Linux
@Default
@ApplicationScoped
public class DebugInfoLinux extends DebugInfo{

    @Override
    protected void addPlatformDebug(RecordingAgentV2 remoteInformation) {
        if (! SystemUtils.IS_OS_LINUX) {
            return;
        }

    }

}
