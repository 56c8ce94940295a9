/*
 * Linux memory-information bean, application-scoped; swap locations and memory sticks both come
 * back as null, and prepareForJson adds nothing to the record it is given.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.memory.MemoryStick;

import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux @Default @ApplicationScoped
public class MemoryInfoLinux extends MemoryInfo {

    /**
     * Returns null, not an empty collection, so a caller that iterates swap locations or memory
     * sticks needs a null check first.
     */
    @Override
    public Collection<String> getSwapLocations() {
        return null;
    }

    @Override
    public Collection<MemoryStick> getMemorySticks() {
        return null;
    }

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
    }

}
