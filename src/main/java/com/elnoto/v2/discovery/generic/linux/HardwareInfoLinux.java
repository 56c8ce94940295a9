/*
 * Linux hardware-measurement bean, application-scoped, whose two sensor sources,
 * openHardwareMonitor and ipmi, both return null instead of a measurement collection.
 */
package com.elnoto.v2.discovery.generic.linux;

import com.elnoto.platform.os.linux.Linux;
import com.elnoto.v2.discovery.generic.HardwareInfo;
import com.elnoto.v2.libraries.jsonobjects.Measurement;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Linux @Default @ApplicationScoped
public class HardwareInfoLinux extends HardwareInfo {
	/**
	 * The checked OpenHardwareMonitorException is declared to match the superclass but is never
	 * thrown here, so null is the only result callers see.
	 */
	@Override
	public Collection<Measurement> openHardwareMonitor() throws OpenHardwareMonitorException {
		return null;
	}
	
	@Override
	public List<Measurement> ipmi() {
        return null;
	}
}
