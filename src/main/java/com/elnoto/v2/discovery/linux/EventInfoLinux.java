/*
 * Linux event source bean that reports no events: events returns null, not an empty set, for any
 * log file and session.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.EventInfo;

import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class EventInfoLinux extends EventInfo {
    @Override
    public Set<Events> events(String logFile, int session) { return null; }
}
