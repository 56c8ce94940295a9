/*
 * Tests DeviceInfo through a minimal subclass, so that only determineOnline,
 * getStatsNeededForOfflineCheck and the static parseArpTable do real work. determineOnline sets
 * each camera's online flag from its pingable flag. getStatsNeededForOfflineCheck pings only
 * devices whose pingable flag is still null, and it has to run before determineOnline reads that
 * flag. parseArpTable turns Linux or Windows arp output into a map from address to MAC.
 */
package com.elnoto.v2.discovery.ipdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elnoto.libraries.types.MacAddress;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The offline decision of the device collectors and the reading of the ARP table.
 */
public class DeviceInfoTest {

	/**
	 * Hooks outside the tested paths are stubbed to give null, false or nothing.
	 */
	private static class TestDeviceInfo extends DeviceInfo<Camera> {
		@Override protected boolean isDetectedViaMAC(MacAddress mac) { return false; }
		@Override protected IPDevice createNewDevice(InetAddress ip) { return new Camera(ip); }
		@Override protected Map<InetAddress, Camera> getDeviceInfoChild(List<? extends DmsClass> list) { return null; }
		@Override protected DmsFactory getDmsFactory() { return null; }
		@Override public List<String> getStaticUndetectedProcList() { return null; }
		@Override protected void setStaticUndetectedProcList(List<String> procNames) { }
	}

	/**
	 * A null pingable flag stands for a device not yet pinged, which the offline-check test relies
	 * on.
	 */
	private static Camera camera(String ip, Boolean pingable) throws Exception {
		Camera camera = new Camera(InetAddress.getByName(ip));
		camera.setIsPingable(pingable);
		return camera;
	}

	@Test
	public void onlineOnlyWhenThePingWasAnswered() throws Exception {
		Camera answered = camera("10.0.0.1", true);
		Camera silent = camera("10.0.0.2", false);
		Camera neverPinged = camera("10.0.0.3", null);
		Map<InetAddress, Camera> cameras = new HashMap<>();
		for (Camera camera : Arrays.asList(answered, silent, neverPinged)) {
			cameras.put(camera.getIpAddr(), camera);
		}
		// determineOnline changes the cameras in place and returns the same map. Only true counts
		// as online, so a null flag ends up like false.
		assertSame(cameras, new TestDeviceInfo().determineOnline(cameras));
		assertTrue(answered.getOnline());
		assertFalse(silent.getOnline());
		assertFalse(neverPinged.getOnline());
	}

	@Test
	public void offlineCheckPingsOnlyDevicesNotYetPinged() throws Exception {
		TestDeviceInfo info = new TestDeviceInfo();
		// Loopback answers a ping, so this device ends up pingable and online after the check.
		Camera fresh = camera("127.0.0.1", null);
		// Already known as silent: not pinged again, although loopback would answer.
		Camera known = camera("127.0.0.2", false);

		// The result still holds both devices, the pinged and the skipped one, keyed by address.
		Map<InetAddress, Camera> result = info.getStatsNeededForOfflineCheck(Arrays.asList(fresh, known));
		info.determineOnline(fresh);
		info.determineOnline(known);

		assertEquals(2, result.size());
		assertTrue(fresh.isPingable());
		assertTrue(fresh.getOnline());
		assertFalse(known.isPingable());
		assertFalse(known.getOnline());
	}

	@Test
	public void readsLinuxArpTable() throws Exception {
		// The incomplete entry has no MAC and is dropped. The line with a host name is read by its
		// address in parentheses, giving two entries.
		String arp = "? (192.168.1.1) at 00:1a:2b:3c:4d:5e [ether] on eth0\n"
				+ "? (192.168.1.7) at <incomplete> on eth0\n"
				+ "gw.example (10.0.0.254) at AA:BB:CC:DD:EE:0F [ether] on wlan0\n";
		Map<InetAddress, MacAddress> table = DeviceInfo.parseArpTable(arp);
		assertEquals(2, table.size());
		// MACs compare equal whatever their letter case: lower-case text in the table matches the
		// upper-case expectation here, and the reverse on the next line.
		assertEquals(new MacAddress("00:1A:2B:3C:4D:5E"), table.get(InetAddress.getByName("192.168.1.1")));
		assertEquals(new MacAddress("aa:bb:cc:dd:ee:0f"), table.get(InetAddress.getByName("10.0.0.254")));
	}

	@Test
	public void readsWindowsArpTable() throws Exception {
		// The interface and header lines hold no address and MAC pair and are skipped. Dashed MACs
		// are read, and static entries such as the broadcast address are kept.
		String arp = "\r\nInterface: 192.168.1.10 --- 0xb\r\n"
				+ "  Internet Address      Physical Address      Type\r\n"
				+ "  192.168.1.1           00-1a-2b-3c-4d-5e     dynamic\r\n"
				+ "  192.168.1.255         ff-ff-ff-ff-ff-ff     static\r\n";
		Map<InetAddress, MacAddress> table = DeviceInfo.parseArpTable(arp);
		assertEquals(2, table.size());
		assertEquals(new MacAddress("00-1A-2B-3C-4D-5E"), table.get(InetAddress.getByName("192.168.1.1")));
		assertTrue(table.containsKey(InetAddress.getByName("192.168.1.255")));
	}
}
