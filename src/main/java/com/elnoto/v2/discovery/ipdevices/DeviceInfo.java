/*
 * Shared discovery pipeline for one kind of IP device; a subclass supplies the kind through the
 * abstract hooks (MAC maker test, device factory, DMS factory, cached process names). getDevices
 * merges the devices of each DMS, adds those the DMS processes are connected to, and pings them.
 * It then joins the ARP table, pings again, and sets online from the ping result. Ping state lives
 * on each device: isPingable null means not yet pinged, which lets the second ping round skip
 * devices already done. The process-name list is cached by the subclass, so the DMS factory is
 * asked only while that cache is null.
 */
package com.elnoto.v2.discovery.ipdevices;

import com.cysalio.tools.ProcessTools;
import com.elnoto.db.manufacturers.Manufacturer;
import com.elnoto.db.manufacturers.ManufacturerDao;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.discovery.generic.NetstatInfo;
import com.elnoto.v2.discovery.linux.RunnerUtil;
import com.elnoto.v2.discovery.managment.DmsClass;
import com.elnoto.v2.discovery.managment.DmsFactory;
import com.elnoto.v2.libraries.jsonobjects.NetstatItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.IPDevice;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.naming.OperationNotSupportedException;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Base for the collectors of one kind of IP device (cameras, access-control devices, IoT
 * devices). Devices come from the detected device management systems, from the connections of
 * their processes and from the ARP table (by the maker of the MAC address); each is pinged, and is
 * online when it answers.
 */
public abstract class DeviceInfo<T extends IPDevice> {
	private static Logger log = Logger.getLogger(DeviceInfo.class.getName());

	/** Echo requests sent to each device. */
	private static final int PING_COUNT = 2;
	/** Devices pinged at once. */
	private static final int PING_THREADS = 30;
	/** The longest a whole round of pings may take. */
	private static final long PING_ROUND_TIMEOUT_MINUTES = 10;

	/** An IPv4 address followed by a MAC address, in `arp -an` ("? (ip) at mac [ether] on eth0") or `arp -a` ("ip  mac  dynamic") form. */
	private static final Pattern ARP_LINE = Pattern.compile(
			"(\\d{1,3}(?:\\.\\d{1,3}){3})\\)?\\s+(?:at\\s+)?([0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5})(?![0-9A-Fa-f])");

	/** Connection states that show a process talking, or trying to talk, to a device. */
	private static final Set<String> CONNECTION_STATES = new HashSet<>(Arrays.asList("ESTABLISHED", "SYN_SENT"));

	@Inject private ManufacturerDao manufacturerDao;
	@Inject private NetstatInfo netstatInfo;
	@Inject private ProcessTools processTools;

	/**
	 * @return whether a device with this MAC address is of this kind (by its maker)
	 */
	protected abstract boolean isDetectedViaMAC(MacAddress mac);

	/**
	 * @return a new, empty device of this kind
	 */
	protected abstract IPDevice createNewDevice(InetAddress ip);

	/**
	 * Collects the devices of this kind, with what the kind adds to {@link #getDevices(List)}.
	 */
	protected abstract Map<InetAddress, T> getDeviceInfoChild(List<? extends DmsClass> detectedDmsList);

	/**
	 * @return the factory of the management systems whose processes talk to devices of this kind,
	 *         or null when there is none
	 */
	protected abstract DmsFactory getDmsFactory();

	/**
	 * @return the cached names of the processes whose connections reveal devices the management
	 *         systems did not report, or null before the first search
	 */
	public abstract List<String> getStaticUndetectedProcList();

	/**
	 * Receives the list built by addDevicesFromProcessConnections. An empty list is stored too, so
	 * later calls skip the factory lookup.
	 */
	protected abstract void setStaticUndetectedProcList(List<String> procNames);

	/**
	 * Gathers the devices reported by each management system, then those the systems' processes
	 * are connected to and those whose MAC address in the ARP table is of this kind; pings each
	 * and decides whether it is online.
	 *
	 * @return the devices by address, never null
	 */
	@SuppressWarnings("unchecked")
	public Map<InetAddress, T> getDevices(List<? extends DmsClass> detectedDmsList) {
		// Starts empty and is passed to each DMS in turn. A DMS may add to it and return it, or
		// return another map, which then replaces it for the next DMS.
		Map<InetAddress, T> ipToDevice = new HashMap<>();
		if (detectedDmsList != null) {
			for (DmsClass dms : detectedDmsList) {
				try {
					Map<InetAddress, T> result = dms.getDeviceDataFromDms(ipToDevice);
					// A system that returns null keeps the devices found so far.
					if (result != null) {
						ipToDevice = result;
					}
				} catch (Exception e) {
					// A failing system is logged and skipped; the map built by the earlier systems
					// is kept.
					log.error("Could not get the devices of " + dms.getClassName(), e);
				}
			}
		}
		// A HashMap allows one null key; any device stored under it is dropped before the process,
		// ping and ARP steps.
		ipToDevice.remove(null);

		addDevicesFromProcessConnections(ipToDevice);
		// First ping round: pings every device whose isPingable is still null.
		addLatency(ipToDevice);
		try {
			// With addNewDevices true, ARP entries whose MAC maker is of this kind become new
			// devices.
			joinArpData(ipToDevice, true);
		} catch (OperationNotSupportedException e) {
			// On another OS the ARP step is skipped; devices get no MAC from it and nothing is
			// added.
			log.debug("No ARP data on this system", e);
		}
		// Pings only the devices that the ARP table added.
		addLatency(ipToDevice);
		return determineOnline(ipToDevice);
	}

	/**
	 * Adds a device for each address that a process of the management systems holds a TCP
	 * connection to (or is opening one to), marked with the detect method "PROCESS".
	 */
	@SuppressWarnings("unchecked")
	private void addDevicesFromProcessConnections(Map<InetAddress, T> ipToDevice) {
		List<String> procNames = getStaticUndetectedProcList();
		// Null means the search has not run yet. An empty list means it ran and found nothing, and
		// every later call then returns at the next check.
		if (procNames == null) {
			procNames = new ArrayList<>();
			DmsFactory dmsFactory = getDmsFactory();
			if (dmsFactory != null) {
				procNames.addAll(dmsFactory.getConnectionProcessNames());
			}
			setStaticUndetectedProcList(procNames);
		}
		if (procNames.isEmpty()) {
			return;
		}

		// Called before the pid lookups on every call, not only when the name list is first built.
		processTools.constructOrRefresh();
		// A set, so a process that matches two names is counted once.
		Set<Long> pids = new HashSet<>();
		for (String procName : procNames) {
			pids.addAll(processTools.getPidsByName(procName));
		}
		if (pids.isEmpty()) {
			return;
		}

		for (NetstatItem item : netstatInfo.getNetstatInfo()) {
			InetAddress ip = item.getNetDevIp();
			if (ip == null || !pids.contains(item.getPID()) || !CONNECTION_STATES.contains(item.getState())
					|| ip.isLoopbackAddress() || ip.isAnyLocalAddress()) {
				continue;
			}
			T device = ipToDevice.get(ip);
			// An address already reported by a DMS keeps its device object and only gains the
			// PROCESS method.
			if (device == null) {
				device = (T) createNewDevice(ip);
				ipToDevice.put(ip, device);
			}
			device.addDetectMethods("PROCESS");
		}
	}

	/**
	 * Pings each device whose reachability is not known yet (isPingable null) and records whether
	 * it answered and its latency in seconds (-1 when it did not answer), measured from this host.
	 * The devices are pinged in parallel.
	 */
	public void addLatency(Map<InetAddress, T> ipToDevice) {
		// Returns before a pool is made. An empty map would give Math.min(30, 0) = 0 threads, and
		// newFixedThreadPool rejects zero.
		if (ipToDevice == null || ipToDevice.isEmpty()) {
			return;
		}
		// Read once on the calling thread and captured by every ping task.
		final String hostName = BasicConfig.getHostName();
		final String hostSerial = BasicConfig.getHostV2SerialNumber();
		// One thread per device up to PING_THREADS: 8 devices get 8 threads, 100 get 30.
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(PING_THREADS, ipToDevice.size()));
		for (final T device : ipToDevice.values()) {
			// Skips null devices, devices already pinged (isPingable true or false) and devices
			// without an address. This is what makes the second round in getDevices ping only the
			// devices the ARP table added.
			if (device == null || device.isPingable() != null || device.getIpAddr() == null) {
				continue;
			}
			executor.submit(() -> {
				// The result is taken as milliseconds, null meaning no answer. For example, 250
				// becomes latency 0.25 with isPingable true, and null becomes -1 with isPingable
				// false.
				Integer msLatency = NetworkUtils.ping(device.getIpAddr(), PING_COUNT);
				device.setIsPingable(msLatency != null);
				device.setLatency(msLatency == null ? -1d : msLatency / 1000d, hostName, hostSerial);
			});
		}
		// shutdown lets the submitted pings finish but accepts no new ones. awaitTermination then
		// blocks the caller until all are done or the round timeout passes.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(PING_ROUND_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
				// shutdownNow returns the tasks that never started, so the count logged is the
				// devices still queued. Pings already running are interrupted and are not counted.
				log.warn("Pinging the devices took over " + PING_ROUND_TIMEOUT_MINUTES + " minutes; "
						+ executor.shutdownNow().size() + " were not pinged");
			}
		} catch (InterruptedException e) {
			// On interrupt the pool is stopped and the thread's interrupt flag is restored for the
			// caller. Devices not pinged keep isPingable null and are set offline by
			// determineOnline.
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Joins the host's ARP table to the devices: each device in it gets its MAC address and, for a
	 * camera without one, the maker of that address as manufacturer. With addNewDevices, an
	 * address whose MAC is of this kind ({@link #isDetectedViaMAC}) is added as a new device with
	 * the detect method "MAC".
	 *
	 * @throws OperationNotSupportedException on a system other than Linux or Windows
	 */
	@SuppressWarnings("unchecked")
	public void joinArpData(Map<InetAddress, T> ipToDevice, boolean addNewDevices) throws OperationNotSupportedException {
		String arpOutput;
		if (SystemUtils.IS_OS_LINUX) {
			arpOutput = RunnerUtil.getArp();
		} else if (SystemUtils.IS_OS_WINDOWS) {
			arpOutput = Executor.Exec("arp -a");
		} else {
			throw new OperationNotSupportedException("No ARP table on " + SystemUtils.OS_NAME);
		}

		// Each address appears once here: parseArpTable keeps the last MAC seen for an address.
		for (Map.Entry<InetAddress, MacAddress> arpEntry : parseArpTable(arpOutput).entrySet()) {
			InetAddress ip = arpEntry.getKey();
			MacAddress mac = arpEntry.getValue();
			T device = ipToDevice.get(ip);
			if (device == null) {
				// An address that is not already a device is added only when new devices are
				// allowed and its MAC is of this kind; otherwise it is ignored.
				if (!addNewDevices || !isDetectedViaMAC(mac)) {
					continue;
				}
				device = (T) createNewDevice(ip);
				device.addDetectMethods("MAC");
				ipToDevice.put(ip, device);
			}
			// Known devices also get the MAC from the ARP table, overwriting any MAC a DMS set.
			device.setMacAddr(mac.getMacAddr());
			// The maker lookup runs only for cameras that have no manufacturer, so a manufacturer
			// reported by a DMS is kept.
			if (device instanceof Camera && ((Camera) device).getManufacturer() == null) {
				Manufacturer manufacturer = manufacturerDao.getManufacturer(mac);
				if (manufacturer != null) {
					((Camera) device).setManufacturer(manufacturer.name);
				}
			}
		}
	}

	/**
	 * Reads the address to MAC pairs of an ARP table, as printed by `arp -an` (Linux) or `arp -a`
	 * (Windows). Incomplete entries are skipped.
	 */
	static Map<InetAddress, MacAddress> parseArpTable(String arpOutput) {
		// LinkedHashMap keeps table order; a repeated address keeps its first position and takes
		// the last MAC.
		Map<InetAddress, MacAddress> ipToMac = new LinkedHashMap<>();
		if (arpOutput == null) {
			return ipToMac;
		}
		// Splits on both \n and \r\n line ends, so Windows output works too.
		for (String line : arpOutput.split("\\r?\\n")) {
			Matcher m = ARP_LINE.matcher(line);
			if (!m.find()) {
				continue;
			}
			try {
				// A line whose address or MAC cannot be built is logged at debug level and
				// skipped; the other lines are still read.
				ipToMac.put(InetAddress.getByName(m.group(1)), new MacAddress(m.group(2)));
			} catch (Exception e) {
				log.debug("Skipping ARP line: " + line, e);
			}
		}
		return ipToMac;
	}

	/**
	 * Gathers what the offline check needs: pings the devices whose reachability is not known yet
	 * (a device passed with isPingable null is pinged).
	 *
	 * @return the same devices by address
	 */
	public Map<InetAddress, T> getStatsNeededForOfflineCheck(Collection<T> devices) {
		// LinkedHashMap keeps the caller's order. Devices without an address are left out, and of
		// two devices with the same address the last one is kept.
		Map<InetAddress, T> ipToDevice = new LinkedHashMap<>();
		if (devices == null) {
			return ipToDevice;
		}
		for (T device : devices) {
			if (device != null && device.getIpAddr() != null) {
				ipToDevice.put(device.getIpAddr(), device);
			}
		}
		// Pings only devices whose isPingable is null, so a device already pinged keeps its old
		// result here.
		addLatency(ipToDevice);
		return ipToDevice;
	}

	/**
	 * Sets each device online when it answered the ping, offline otherwise.
	 *
	 * @return the same map
	 */
	public Map<InetAddress, T> determineOnline(Map<InetAddress, T> ipToDevice) {
		if (ipToDevice == null) {
			// Null in gives null out.
			return null;
		}
		for (T device : ipToDevice.values()) {
			if (device != null) {
				determineOnline(device);
			}
		}
		return ipToDevice;
	}

	/**
	 * Sets the device online when it answered the ping (isPingable true), offline otherwise,
	 * also when it was never pinged.
	 */
	public void determineOnline(T device) {
		// Boolean.TRUE.equals treats null, for example a device left unpinged when the ping round
		// timed out, as offline.
		device.setOnline(Boolean.TRUE.equals(device.isPingable()));
	}
}
