/*
 * Linux iSCSI discovery bean whose getIscsiList and getSessions both throw
 * UnsupportedOperationException, so callers on Linux receive an exception rather than an empty
 * collection.
 */
package com.elnoto.v2.discovery.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.IscsiInfo;
import com.elnoto.v2.libraries.jsonobjects.Iscsi;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux
@Default
@ApplicationScoped
public class LinuxIscsiInfo extends IscsiInfo {

    @Override
    public Collection<Iscsi> getIscsiList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    private List getTargets() {
        return null;
    }

    @Override
    public Collection<Iscsi> getSessions() {
        throw new UnsupportedOperationException("Not supported yet.");
    } 
}
