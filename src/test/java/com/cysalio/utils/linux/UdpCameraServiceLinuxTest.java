/*
 * Sends a burst of UDP datagrams between two loopback sockets while UdpCameraServiceLinux captures
 * traffic. It then serialises the Camera to JSON to check the per-stream record the camera gained.
 * A sender thread waits before sending, so capture is already running when the packets go out, and
 * grabTrafficStats must return a count of at least one. The stream record must carry the protocol,
 * the byte total, both ports and this JVM's pid.
 */
package com.cysalio.utils.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The camera traffic monitor on Linux, through the elnoto-runner stand-in's tcpdump (run as root):
 * UDP packets sent on this machine to a camera's address are counted for that camera, with the
 * sending process.
 */
public class UdpCameraServiceLinuxTest {

	@Test
	public void countsUdpTrafficToACamera() throws Exception {
		// Points the agent binary property at the local stubs folder, which the capture is run
		// through.
		System.setProperty("elnoto.agentBin", new File("stubs").getAbsolutePath());
		InetAddress cameraIp = InetAddress.getByName("127.0.0.88");
		Camera camera = new Camera(cameraIp);
		Map<InetAddress, Camera> cameras = Collections.singletonMap(cameraIp, camera);

		// The camera socket binds the camera's loopback address on a free port, so the packets
		// have a real destination. The sender binds a different loopback address, so source and
		// destination differ.
		try (DatagramSocket cameraSocket = new DatagramSocket(new InetSocketAddress(cameraIp, 0));
				DatagramSocket sender = new DatagramSocket(new InetSocketAddress("127.0.0.87", 0))) {
			Thread send = new Thread(() -> {
				try {
					Thread.sleep(3000); // tcpdump is listening by then
					for (int i = 0; i < 5; i++) {
						sender.send(new DatagramPacket(new byte[100], 100, cameraSocket.getLocalSocketAddress()));
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			send.start();
			// The call runs on this thread while the sender waits, so the five packets must arrive
			// within the capture this call performs.
			assertTrue(new UdpCameraServiceLinux().grabTrafficStats(cameras) >= 1);
			send.join();

			// The Camera is read back through its Gson form rather than through getters.
			// tcpUdpStreamData must hold exactly one entry, for the sender-to-camera pair.
			JsonArray streams = JsonParser.parseString(GsonUtils.getBasicGson().toJson(camera)).getAsJsonObject()
					.getAsJsonArray("tcpUdpStreamData");
			assertEquals(1, streams.size());
			JsonObject stream = streams.get(0).getAsJsonObject();
			assertEquals("UDP", stream.get("tcpOrUdp").getAsString());
			// Five IP packets of 100 bytes of data, 8 of UDP header and 20 of IP header each.
			assertEquals(5 * 128, stream.get("sentBytes").getAsLong());
			assertEquals(sender.getLocalPort(), stream.get("localPort").getAsInt());
			assertEquals(cameraSocket.getLocalPort(), stream.get("remotePort").getAsInt());
			// The pid is this JVM's own, because the sending socket belongs to this process.
			assertEquals(ProcessHandle.current().pid(), stream.get("pid").getAsLong());
		}
	}
}
