/*
 * Checks that a device's events stay null until at least one event is added, and return to null
 * after clearEvents.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elnoto.libraries.vnnjsonobjects.Events;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;

/**
 * The camera fast poll alerts on every device whose events are not null, so a device without
 * events must give null.
 */
public class IPDeviceTest {

	@Test
	public void eventsAreNullWhenThereAreNone() throws Exception {
		IPDevice device = new IPDevice(InetAddress.getByName("127.0.0.2"));
		assertNull(device.getEvents());

		// Null and empty lists add nothing and must not turn the null events into an empty list.
		device.addAllEvents(null);
		device.addAllEvents(Collections.<Events>emptyList());
		assertNull(device.getEvents());

		device.addAllEvents(Collections.singletonList(new Events("e", "1", "info")));
		assertEquals(1, device.getEvents().size());
		device.clearEvents();
		assertNull(device.getEvents());
	}
}
