/*
 * Builds the record that a collection run fills. Scalar values and lists are plain fields, while
 * hardware parts and child agents are kept as components through the inherited addComponent,
 * addComponents and removeComponentsbySubtype, and are read back by subtype. The set methods for
 * board, disk groups and targets remove every component of that subtype before adding, so a second
 * call replaces the first; the add methods only append. The event, trap and debug collections are
 * created on their first add, so they stay null, not empty, when nothing was added.
 */
package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.jsonobjects.component.network.NIC;
import com.elnoto.v2.libraries.jsonobjects.component.storage.DiskGroup;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Target;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Volume;
import com.elnoto.v2.libraries.jsonobjects.component.system.BIOS;
import com.elnoto.v2.libraries.jsonobjects.component.system.Board;
import com.elnoto.v2.libraries.jsonobjects.component.system.CPU;
import com.elnoto.v2.libraries.jsonobjects.devicemanagment.Dms;
import com.elnoto.v2.libraries.jsonobjects.snmp.SnmpTrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of the JSON document the agent sends: one recording server (this host, or a StorStac
 * appliance as a child) with its hardware, software, devices and events as child components.
 * <p>
 * The CPU list, the hardware monitor readings and the VMS and ACMS lists are working data of a
 * collection: the prepareForJson steps turn them into components and states, so they are not
 * written themselves.
 */
public class RecordingAgentV2 extends Component {
	/** Fields kept in the shell copy (besides the identity fields). */
	private static final String[] SHELL_FIELDS = {"name", "serialNumber", "serverType", "raVersion"};
	private static final String STORSTAC_IDENTIFIER_PREFIX = "STORSTAC_";

	private String timeStamp;
	/**
	 * Transient, so it is kept in memory only; the constructor sets it once and there is no
	 * setter, so it cannot be moved later.
	 */
	private transient long collectionStartTime;
	private String serverType;
	private String serialNumber;
	private String osName;
	private String raVersion;
	private String raDescription;
	/**
	 * online and reachable take primitives, so once set they cannot return to null, while pingable
	 * takes a Boolean and can be set back to null.
	 */
	private Boolean online;
	private Boolean reachable;
	private Boolean pingable;
	private String[] routingTable;
	private SystemData systemInfo;
	private CpuState cpuStateInfo;
	private List<Events> events;
	private List<SnmpTrap> snmpTraps;
	/**
	 * Insertion ordered, so debug entries keep the order they were added; putting a key again
	 * replaces its value but keeps its first position.
	 */
	private Map<String, Object> debug;
	private List<String> remoteInfoDebug;

	/**
	 * The getters and setters hand over the caller's collections themselves, not copies, so
	 * changes the caller makes after setting show here.
	 */
	private transient Collection<CPU> cpuInfo;
	private transient Collection<Measurement> wmiHwMonitor;
	private transient Collection<Dms> vmsList;
	private transient Collection<Dms> acmsList;

	/** A new record; its collection starts now. */
	public RecordingAgentV2() {
		collectionStartTime = System.currentTimeMillis();
	}

	/**
	 * A copy holding only the identity of the record (identifier, name, serial number, server
	 * type and agent version), used as the envelope of fast alerts.
	 */
	public static RecordingAgentV2 getDeepCopyWithOnlyIdentifier(RecordingAgentV2 ra) {
		// Delegates to the inherited helper with SHELL_FIELDS, so a field is added to the shell
		// copy by adding its name to that array.
		return Component.getDeepCopyWithOnlyIdentifier(ra, SHELL_FIELDS);
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/** When this record was created, in milliseconds since the epoch. */
	public long getCollectionStartTime() {
		return collectionStartTime;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/** Makes "STORSTAC_" and the serial number the identifier of a StorStac appliance. */
	public void generateStorstacIdentifier() {
		// Uses serialNumber as it is now, so it must be set first; with a null serial number,
		// string concatenation gives "STORSTAC_null".
		setIdentifier(STORSTAC_IDENTIFIER_PREFIX + serialNumber);
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setRaVersion(String raVersion) {
		this.raVersion = raVersion;
	}

	public void setRaDescription(String raDescription) {
		this.raDescription = raDescription;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	public void setPingable(Boolean pingable) {
		this.pingable = pingable;
	}

	public void setRoutingTable(String[] routingTable) {
		this.routingTable = routingTable;
	}

	public SystemData getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(SystemData systemInfo) {
		this.systemInfo = systemInfo;
	}

	public CpuState getCpuStateInfo() {
		return cpuStateInfo;
	}

	public void setCpuStateInfo(CpuState cpuStateInfo) {
		this.cpuStateInfo = cpuStateInfo;
	}

	/** The CPUs found by the collection; they become components in prepareForJson. */
	public Collection<CPU> getCpuInfo() {
		return cpuInfo;
	}

	public void setCpuInfo(Collection<CPU> cpuInfo) {
		this.cpuInfo = cpuInfo;
	}

	/** The hardware monitor readings; they become states in prepareForJson. */
	public Collection<Measurement> getWmiHwMonitor() {
		return wmiHwMonitor;
	}

	public void setWmiHwMonitor(Collection<Measurement> wmiHwMonitor) {
		this.wmiHwMonitor = wmiHwMonitor;
	}

	/** The VMSes found by the collection; they become components in prepareForJson. */
	public Collection<Dms> getVmsList() {
		return vmsList;
	}

	public void setVmsList(Collection<Dms> vmsList) {
		this.vmsList = vmsList;
	}

	/** The ACMSes found by the collection; they become components in prepareForJson. */
	public Collection<Dms> getAcmsList() {
		return acmsList;
	}

	public void setAcmsList(Collection<Dms> acmsList) {
		this.acmsList = acmsList;
	}

	/** The BIOS component, or null. */
	public BIOS getBios() {
		return getComponentSubtype(BIOS.class);
	}

	/** Replaces the board component. */
	public void setBoard(Board board) {
		// Repeated calls leave only the latest board, since every Board component is removed
		// before the new one is added.
		removeComponentsbySubtype(Board.class);
		addComponent(board);
	}

	/** The storage components (volumes, partitions, disk groups and others). */
	public Collection<Storage> getVolumes() {
		return getComponentsSubtype(Storage.class, true);
	}

	/**
	 * Unlike setDiskGroups and setTargets, nothing is removed first, so volumes added earlier
	 * stay.
	 */
	public void addVolumes(Collection<Volume> volumes) {
		addComponents(volumes);
	}

	/** Replaces the disk group components. */
	public void setDiskGroups(Collection<DiskGroup> diskGroups) {
		removeComponentsbySubtype(DiskGroup.class);
		addComponents(diskGroups);
	}

	/** Replaces the iSCSI target components. */
	public void setTargets(Collection<Target> targets) {
		// Removal must come before the add; the other order would remove the targets just added.
		removeComponentsbySubtype(Target.class);
		addComponents(targets);
	}

	/**
	 * Appends like addVolumes; network cards added earlier are kept.
	 */
	public void addNetworkCards(Collection<NIC> networkCards) {
		addComponents(networkCards);
	}

	/** The switch components. */
	public Collection<SwitchSNMPItem> getSwitches() {
		return getComponentsSubtype(SwitchSNMPItem.class, true);
	}

	/** Adds another recording server (a StorStac appliance) as a child component. */
	public void addRecordingAgent(RecordingAgentV2 recordingAgent) {
		// The child is stored in the same component list as the hardware parts; this class keeps
		// no separate field for it.
		addComponent(recordingAgent);
	}

	public void addEvents(Events event) {
		if (events == null) {
			events = new ArrayList<>();
		}
		events.add(event);
	}

	/** Adds the events; a null collection adds nothing. */
	public void addAllEvents(Collection<Events> newEvents) {
		// Each event goes through addEvents, so the list is created the same lazy way; null
		// elements of the collection are added as they are.
		if (newEvents != null) {
			for (Events event : newEvents) {
				addEvents(event);
			}
		}
	}

	public void addSnmpTrap(SnmpTrap trap) {
		if (snmpTraps == null) {
			snmpTraps = new ArrayList<>();
		}
		snmpTraps.add(trap);
	}

	/** Adds each entry of the map to the debug map. */
	public void addMapToDebug(Map<String, ?> map) {
		// A null map returns before the debug map is created, so the debug map can stay null.
		if (map == null) {
			return;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			addObjectToDebug(entry.getKey(), entry.getValue());
		}
	}

	/** Puts a value (text, list, map or array) in the debug map under the key. */
	public void addObjectToDebug(String key, Object value) {
		if (debug == null) {
			debug = new LinkedHashMap<>();
		}
		debug.put(key, value);
	}

	/** Debug lines about the collection, or null. */
	public List<String> getRemoteInfoDebug() {
		return remoteInfoDebug;
	}
}
