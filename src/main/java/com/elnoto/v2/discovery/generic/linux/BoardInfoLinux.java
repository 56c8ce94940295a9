/*
 * Linux board-information bean, kept as one application-scoped instance and carrying the @Linux
 * and @Default annotations; getBios returns a newly built BIOS with no fields set, and
 * prepareForJson leaves the record untouched.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.BoardInfo;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.system.BIOS;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux @Default @ApplicationScoped
public class BoardInfoLinux extends BoardInfo {

	@Override
	public BIOS getBios() {
		BIOS resultItem = new BIOS();
        return resultItem;
	}

    @Override
    public void prepareForJson(RecordingAgentV2 ri) {
    }
}
