/*
 * Checks that getOrAddStream returns the stored stream when a stream with the same identifier
 * comes again, both before and after addStreamsAsComponents.
 */
package com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetAddress;

import org.junit.Test;

/**
 * VMSes add the same stream of a camera again on every pass, so a camera must keep one stream
 * per identifier, also once its streams have become components.
 */
public class CameraTest {

	@Test
	public void getOrAddStreamReturnsTheStreamWithTheSameIdentifier() throws Exception {
		Camera cam = new Camera(InetAddress.getByName("127.0.0.2"));
		// A new Stream built with the same arguments counts as the same stream, so later calls
		// return this object.
		Stream first = cam.getOrAddStream(new Stream(3, "Acti", 1));

		assertSame(first, cam.getOrAddStream(new Stream(3, "Acti", 1)));
		cam.getOrAddStream(new Stream(4, "Acti", 1));
		assertEquals(2, cam.getStreams().size());

		// After this the two streams also appear as two components, and the lookup that follows
		// adds no duplicate.
		cam.addStreamsAsComponents();
		assertSame(first, cam.getOrAddStream(new Stream(3, "Acti", 1)));
		assertEquals(2, cam.getStreams().size());
		assertEquals(2, cam.getComponents().size());
	}
}
