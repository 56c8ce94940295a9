/*
 * Builds one RecordingAgentV2 snapshot on each call to startCollection. It sets the fixed identity
 * fields first, then runs a fixed sequence of parts that each fill their own slice of the same ra
 * through an injected collector. After that, prepareForJson converts the working data, debug data
 * and tracked events are appended, and the result is stored and handed to the fast polls. Every
 * part runs through part(), so one collector's exception is logged and the remaining parts still
 * run. The volumes part fills targets and the network part reads it, so volumes must stay before
 * network.
 */
package com.elnoto.v2.discovery;

import com.cysalio.utils.RAInit;
import com.cysalio.utils.UdpCameraServiceFactory;
import com.elnoto.config.RAConfigService;
import com.elnoto.generictools.RandomDebuggingUtils;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.v2.discovery.debug.DebugInfo;
import com.elnoto.v2.discovery.generic.BoardInfo;
import com.elnoto.v2.discovery.generic.HardwareInfo;
import com.elnoto.v2.discovery.generic.MemoryInfo;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.generic.NetworkInfo;
import com.elnoto.v2.discovery.generic.NmapInfo;
import com.elnoto.v2.discovery.generic.OperatingSystemInfo;
import com.elnoto.v2.discovery.generic.ProcessorInfo;
import com.elnoto.v2.discovery.generic.SystemInfo;
import com.elnoto.v2.discovery.ipdevices.ACDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.CameraInfo;
import com.elnoto.v2.discovery.ipdevices.IoTDeviceInfo;
import com.elnoto.v2.discovery.ipdevices.MobotixInfo;
import com.elnoto.v2.discovery.linux.IpmiInfo;
import com.elnoto.v2.discovery.managment.AcmsClass;
import com.elnoto.v2.discovery.managment.AcmsFactory;
import com.elnoto.v2.discovery.managment.DmsUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.discovery.managment.VmsFactory;
import com.elnoto.v2.discovery.storstac.StorStacDiscovery;
import com.elnoto.v2.fastpolling.FastPollFactory;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.NetRoute;
import com.elnoto.v2.libraries.jsonobjects.OperatingSystemObj;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.SystemData;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * Runs one full collection: fills a RecordingAgentV2 with this host's system, storage and network
 * data, the DMS software found on it with their devices, switches and StorStac appliances, then
 * stores it as the recent send and hands it to the fast polls.
 */
@Default
@ApplicationScoped
public class RaDiscoveryClass {
	private static Logger log = Logger.getLogger(RaDiscoveryClass.class.getName());

	@Inject private RAInit raInit;
	@Inject private RAConfigService configService;
	@Inject private FastPollFactory fastPollFactory;
	@Inject private SystemInfo systemInfo;
	@Inject private OperatingSystemInfo operatingSystemInfo;
	@Inject private ProcessorInfo processorInfo;
	@Inject private HardwareInfo hardwareInfo;
	/**
	 * Injected as an Instance rather than directly, so the hardware part can test isResolvable and
	 * skip IPMI when no single bean can be resolved, instead of the whole class failing injection.
	 */
	@Inject private Instance<IpmiInfo> ipmiInfo;
	@Inject private BoardInfo boardInfo;
	@Inject private MemoryInfo memoryInfo;
	@Inject private VolumeInfo volumeInfo;
	@Inject private NetworkInfo networkInfo;
	@Inject private NetstatInfo netstatInfo;
	@Inject private ProcessInfo processInfo;
	@Inject private EventInfo eventInfo;
	@Inject private TaskInfo taskInfo;
	@Inject private NmapInfo nmapInfo;
	@Inject private VmsFactory vmsFactory;
	@Inject private AcmsFactory acmsFactory;
	@Inject private CameraInfo cameraInfo;
	@Inject private ACDeviceInfo acDeviceInfo;
	@Inject private IoTDeviceInfo ioTDeviceInfo;
	@Inject private MobotixInfo mobotixInfo;
	@Inject private StorStacDiscovery storStacDiscovery;
	@Inject private DebugInfo debugInfo;

	/** One part of the collection; a part that throws is logged and the rest go on. */
	private interface Part {
		void collect() throws Exception;
	}

	/**
	 * Catches LinkageError as well as Exception, so a collector whose classes or native library
	 * cannot be loaded loses only its own part. Other Errors still propagate and end the
	 * collection.
	 */
	private static void part(String name, Part part) {
		try {
			part.collect();
		} catch (Exception | LinkageError e) {
			log.error("Collection part failed: " + name, e);
		}
	}

	/**
	 * Collects everything, then stores the result (CACHE_RA_FULL_SEND) and runs the fast polls'
	 * post-collection step.
	 */
	public void startCollection() {
		raInit.init();
		RecordingAgentV2 ra = new RecordingAgentV2();
		ra.setTimeStamp(DateUtils.getDate());
		ra.setSerialNumber(BasicConfig.getHostV2SerialNumber());
		ra.setIdentifier(BasicConfig.getHostV2SerialNumber());
		ra.setName(BasicConfig.getHostName());
		ra.setServerType("RA");
		// Concatenation with "" turns the version number into its text form.
		ra.setRaVersion(SharedUpdateUtils.readRAVersionNumber() + "");
		// The agent's own record is always marked online and reachable; nothing is checked before
		// setting them.
		ra.setOnline(true);
		ra.setReachable(true);

		part("system", () -> {
			SystemData data = new SystemData();
			data.Uptime = systemInfo.getUptime();
			double[] load = systemInfo.getLoadAverage();
			// A null load leaves LoadAverage null. Otherwise the primitive values are boxed one by
			// one into a Double[] of the same length.
			if (load != null) {
				data.LoadAverage = new Double[load.length];
				for (int i = 0; i < load.length; i++) {
					data.LoadAverage[i] = load[i];
				}
			}
			data.FullyQualifiedDomainName = networkInfo.getFqdn();
			ra.setSystemInfo(data);
			ra.setRaDescription(systemInfo.getHostDescription());
		});
		part("operating system", () -> {
			OperatingSystemObj os = operatingSystemInfo.getOperatingSystemInfo();
			ra.addObjectToDebug("Operating System", os);
			ra.setOsName(operatingSystemInfo.getOperatingSystemName());
		});
		part("cpu", () -> {
			ra.setCpuStateInfo(processorInfo.getCpuState());
			ra.setCpuInfo(processorInfo.getCpuInventory());
		});
		part("hardware", () -> {
			// Only the Open Hardware Monitor exception falls back to hardwareInfo.ipmi(). Any
			// other exception ends this part and leaves WmiHwMonitor unset.
			try {
				ra.setWmiHwMonitor(hardwareInfo.openHardwareMonitor());
			} catch (HardwareInfo.OpenHardwareMonitorException e) {
				ra.setWmiHwMonitor(hardwareInfo.ipmi());
			}
			if (ipmiInfo.isResolvable()) {
				ra.addObjectToDebug("IPMI", ipmiInfo.get().getIpmiData());
			}
		});
		part("bios", () -> ra.addComponent(boardInfo.getBios()));
		part("memory", () -> ra.addComponents(memoryInfo.getMemory()));
		// Declared outside the parts so the network part can read it later. It stays empty when
		// the volumes part throws before the addAll.
		Collection<Target> targets = new ArrayList<>();
		part("volumes", () -> {
			volumeInfo.init();
			ra.addVolumes(volumeInfo.getVolumes());
			ra.addComponents(volumeInfo.getPartitions());
			ra.addComponents(volumeInfo.getUnmappedPartitions());
			ra.addComponents(volumeInfo.getShares());
			ra.addComponents(volumeInfo.getScsiControllers());
			Collection<Target> found = volumeInfo.getTargets(volumeInfo.getIscsiInitiators());
			// A null result from getTargets counts as no targets.
			if (found != null) {
				targets.addAll(found);
			}
			ra.setTargets(targets);
		});
		part("network", () -> {
			Collection<NIC> nics = networkInfo.getNetworkAdapters();
			// Runs on nics before ra.addNetworkCards, so whatever it sets on those NIC objects is
			// part of what is added.
			networkInfo.updateNICPorts(networkInfo.getNetworkDevicesAndUsage(), nics);
			ra.addNetworkCards(nics);
			List<String> routes = new ArrayList<>();
			for (NetRoute route : networkInfo.RouteInfo()) {
				routes.add(route.Destination + " " + route.Gateway + " " + route.Mask + " " + route.IfName);
			}
			ra.setRoutingTable(routes.toArray(new String[0]));
			ra.addObjectToDebug("Network Stats", networkInfo.NetworkStats());
			ra.addObjectToDebug("TCP Stats", networkInfo.getTcpStats());
			ra.addObjectToDebug("Network Connections", networkInfo.getNetworkConnections());
			// Uses the targets collected by the volumes part above, which is why the volumes part
			// must run before this one.
			ra.addObjectToDebug("iSCSI Connections", networkInfo.getIscsiConnections(targets));
		});
		part("netstat", () -> {
			ra.addObjectToDebug("Netstat", netstatInfo.getNetstatInfo());
			Set<HostState> tcpStats = netstatInfo.getTCPStats();
			// A null set is skipped; each HostState is added to ra one at a time.
			if (tcpStats != null) {
				tcpStats.forEach(ra::addState);
			}
		});
		part("processes", () -> ra.addComponents(processInfo.getProcesses()));
		part("events", () -> {
			ra.addAllEvents(eventInfo.events("System", RAConfigService.LAST_SEEN_EVENT_SESSION_V2));
			ra.addAllEvents(eventInfo.events("Application", RAConfigService.LAST_SEEN_EVENT_SESSION_V2));
		});
		part("tasks", () -> taskInfo.populateTaskSchedulerStatus(ra));
		part("switches", () -> ra.addComponents(nmapInfo.grabSwitches()));
		part("dms and devices", () -> {
			// vmsClasses is used twice: once for the VMS list sent, and once as the source of
			// cameras below.
			List<VmsClass> vmsClasses = vmsFactory.createDmsClassObjects();
			List<AcmsClass> acmsClasses = acmsFactory.createDmsClassObjects();
			DmsUtils dmsUtils = new DmsUtils();
			ra.setVmsList(dmsUtils.getDmsList(vmsClasses));
			ra.setAcmsList(dmsUtils.getDmsList(acmsClasses));
			Map<InetAddress, Camera> cameras = cameraInfo.getDeviceInfoChild(vmsClasses);
			// A nested part, so a failure in the traffic stats is logged on its own and the
			// cameras are still added below. Skipped entirely when no camera was found.
			part("camera traffic", () -> {
				if (!cameras.isEmpty()) {
					UdpCameraServiceFactory.getInstance().grabTrafficStats(cameras);
				}
			});
			ra.addComponents(cameras.values());
			ra.addComponents(acDeviceInfo.getDeviceInfoChild(acmsClasses).values());
		});
		part("iot devices", () -> ra.addComponents(ioTDeviceInfo.getDevices().values()));
		part("mobotix cameras", () -> ra.addComponents(mobotixInfo.getMobotixCameraInfo().values()));
		part("storstac", () -> storStacDiscovery.discoverAllStorStac(ra));

		// Runs after every collection part because it converts what they added. It is not wrapped
		// in part() itself, but each of its steps is.
		prepareForJson(ra);
		// Runs after the conversion, so the general debug is added to the converted ra.
		part("debug", () -> {
			configService.storeRecentGrabOfAllStacktraces(RandomDebuggingUtils.getAllRunningThreadsStackTraces());
			debugInfo.addGeneralDebug(ra);
		});
		// Called after all parts, so events recorded while they ran go into this snapshot.
		ra.addAllEvents(RockonTracker.getAndClearEvents());

		// Stored before the fast polls get ra. Neither call is inside part(), so an exception here
		// ends startCollection and reaches the caller.
		configService.storeRecentRASend(ra);
		fastPollFactory.postRaCollection(ra);
	}

	/**
	 * Turns the collection's working data (CPU, hardware readings, DMS lists, switch ports) into
	 * components and states, as the JSON sent carries them.
	 */
	public void prepareForJson(RecordingAgentV2 ra) {
		// Each converter is its own part, run in this order on the same ra; one that throws is
		// logged and the next still runs. Public, so it can also be called on an ra built
		// elsewhere.
		part("system json", () -> systemInfo.prepareForJson(ra));
		part("cpu json", () -> processorInfo.prepareForJson(ra));
		part("volume json", () -> volumeInfo.prepareForJson(ra));
		part("memory json", () -> memoryInfo.prepareForJson(ra));
		part("board json", () -> boardInfo.prepareForJson(ra));
		part("switch json", () -> nmapInfo.prepareForJson(ra));
		part("dms json", () -> DmsUtils.prepareForJson(ra));
	}
}
