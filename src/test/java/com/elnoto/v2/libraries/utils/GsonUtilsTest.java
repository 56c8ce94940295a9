/*
 * Serialises a sample recording-agent tree with the vnnformat Gson from GsonUtils, reads it back
 * and checks that every node returns as its original subclass. The record method builds a tree
 * holding a NIC with a port, a Vms holding a service with an overridden class type, an Acms, and
 * four kinds of IP device. The basic Gson is checked on its own with a map keyed by InetAddress.
 */
package com.elnoto.v2.libraries.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnoto.db.deviceconfig.DeviceConfigDto;
import com.elnoto.v2.libraries.discovery.camera.MobotixCamera;
import com.elnoto.v2.libraries.jsonobjects.Component;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.network.Port;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Acms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Vms;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.ACSensor;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.iot.IoTDevice;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The wire format must bring a record back with the same subclasses, so that the cached copies
 * the fast polls read (devices, management systems) behave like the originals.
 */
public class GsonUtilsTest {

	/**
	 * Two streams, one with null recorder paths, are also turned into components, so the camera
	 * carries both its stream list and its component children.
	 */
	private static Camera camera(String ip) throws Exception {
		Camera cam = new Camera(InetAddress.getByName(ip));
		cam.setName("cam " + ip);
		cam.setOnline(true);
		cam.getOrAddStream(new Stream(1, "Exacq", 1)).setRecorderPaths(null);
		cam.getOrAddStream(new Stream(2, "Exacq", 1));
		cam.addStreamsAsComponents();
		cam.getStatsObj().setOnline(true);
		return cam;
	}

	/**
	 * Puts nested components, a class-type override and several IPDevice and Dms subclasses into
	 * one tree.
	 */
	private static RecordingAgentV2 record() throws Exception {
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.setIdentifier("host-1");
		ra.setTimeStamp("2024-01-01T00:00:00Z");

		NIC nic = new NIC();
		nic.setIdentifier("eth0");
		Port port = new Port();
		port.setIdentifier("eth0:0");
		nic.addComponent(port);
		ra.addComponent(nic);

		Vms vms = new Vms();
		vms.setIdentifier("Exacq");
		WindowsServiceItem service = new WindowsServiceItem();
		service.setServiceName("edvrserver");
		// The overridden type name must survive the round trip; the later check still finds the
		// item as a WindowsServiceItem under the Vms.
		service.setClassTypeOverride("VmsServiceItem");
		vms.addComponent(service);
		Acms acms = new Acms();
		acms.setIdentifier("Lenel");
		ra.addComponents(Arrays.asList(vms, acms));

		AccessControlDevice panel = new AccessControlDevice(InetAddress.getByName("127.0.0.3"));
		panel.getOrAddACSensor(new ACSensor("7"));
		DeviceConfigDto dto = new DeviceConfigDto("http://127.0.0.5:8080");
		// MobotixCamera, built from a device configuration, joins the plain device types as a
		// subclass from another package.
		ra.addComponents(Arrays.asList(camera("127.0.0.2"), panel, new IoTDevice(InetAddress.getByName("127.0.0.4")),
				new MobotixCamera(dto)));
		return ra;
	}

	/**
	 * Keeps the order, so comparing these lists also checks that components come back in the same
	 * sequence.
	 */
	private static List<Class<?>> classesOf(Collection<? extends Component> components) {
		List<Class<?>> classes = new ArrayList<>();
		for (Component c : components) {
			classes.add(c.getClass());
		}
		return classes;
	}

	@Test
	public void vnnformatReadsBackTheSameTree() throws Exception {
		Gson gson = GsonUtils.getVnnformatGson();
		RecordingAgentV2 original = record();
		String json = gson.toJson(original);

		RecordingAgentV2 back = gson.fromJson(json, RecordingAgentV2.class);

		// Writing the read-back tree gives identical text, so no field is lost or changed on the
		// way.
		assertEquals(json, gson.toJson(back));
		assertEquals(classesOf(original.getComponents()), classesOf(back.getComponents()));
		Camera cam = back.getComponentSubtype(Camera.class);
		assertEquals(2, cam.getStreams().size());
		assertEquals(1, back.getComponentsSubtype(Vms.class).iterator().next()
				.getComponentsSubtype(WindowsServiceItem.class).size());
		assertEquals(Port.class, back.getComponentSubtype(NIC.class).getComponents().iterator().next().getClass());
	}

	@Test
	public void cachedDeviceAndDmsSetsKeepTheirSubclasses() throws Exception {
		Gson gson = GsonUtils.getVnnformatGson();
		RecordingAgentV2 ra = record();
		Collection<IPDevice> devices = ra.getComponentsSubtype(IPDevice.class, true);
		Collection<Dms> dms = ra.getComponentsSubtype(Dms.class, true);

		// The TypeToken fixes only the element base type; the concrete classes must come from the
		// JSON itself.
		Set<IPDevice> devicesBack = gson.fromJson(gson.toJson(devices), new TypeToken<Set<IPDevice>>() {}.getType());
		Set<Dms> dmsBack = gson.fromJson(gson.toJson(dms), new TypeToken<Set<Dms>>() {}.getType());

		assertEquals(classesOf(devices), classesOf(devicesBack));
		assertEquals(classesOf(dms), classesOf(dmsBack));
	}

	@Test
	public void overriddenTypeIsReadAsTheNamedClass() throws Exception {
		MobotixCamera mobotix = new MobotixCamera(new DeviceConfigDto("http://127.0.0.5:8080"));
		// With the override set to Camera, the written type name is Camera, so reading gives a
		// plain Camera rather than a MobotixCamera.
		mobotix.setClassTypeOverride(Camera.class.getSimpleName());
		Gson gson = GsonUtils.getVnnformatGson();

		// Written as IPDevice, so the declared type rather than the runtime class is handed to the
		// writer.
		IPDevice back = gson.fromJson(gson.toJson(mobotix, IPDevice.class), IPDevice.class);

		assertEquals(Camera.class, back.getClass());
	}

	@Test
	public void basicGsonRoundTripsCamerasByAddress() throws Exception {
		Map<InetAddress, Camera> cameras = new HashMap<>();
		Camera cam = camera("127.0.0.2");
		cameras.put(cam.getIpAddr(), cam);
		Gson gson = GsonUtils.getBasicGson();

		// The keys are InetAddress, so the basic Gson has to write and read addresses as map keys.
		Map<InetAddress, Camera> back = gson.fromJson(gson.toJson(cameras), new TypeToken<Map<InetAddress, Camera>>() {}.getType());

		Camera camBack = back.get(InetAddress.getByName("127.0.0.2"));
		assertEquals(2, camBack.getStreams().size());
		// The streams come back as Stream objects, not as generic maps.
		assertTrue(camBack.getStreams().iterator().next() instanceof Stream);
	}
}
